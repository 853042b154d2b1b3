package org.syrovan.utils;

/***********************************************************************************************
 *** INFO - Where to range a square of viewix into a view
 ***********************************************************************************************/
public enum PositionSquare {
    TOP_LEFT,
    TOP_CENTER,
    TOP_RIGHT,
    MIDDLE_LEFT,
    MIDDLE_CENTER,
    MIDDLE_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_CENTER,
    BOTTOM_RIGHT
}
