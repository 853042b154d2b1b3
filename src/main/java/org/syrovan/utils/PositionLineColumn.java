/*
 * Lists NONE plus three horizontal positions (LEFT, HORZ_CENTER, RIGHT) and three vertical ones
 * (TOP, VERT_CENTER, BOTTOM).
 */
package org.syrovan.utils;

/***********************************************************************************************
 *** INFO - Position Line and Column
 ***********************************************************************************************/

public enum PositionLineColumn {
    NONE,
    LEFT,
    HORZ_CENTER,
    RIGHT,
    TOP,
    VERT_CENTER,
    BOTTOM
}
