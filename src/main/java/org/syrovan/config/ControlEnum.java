/*
 * Defines a fixed set of control commands: device actions, directions, zoom, focus, start and
 * stop.
 */
package org.syrovan.config;

public enum ControlEnum {
	REBOOT,
	RESET,
	HOME,
	
	UP,
	DOWN,
	LEFT,
	RIGHT,

	ZOOM_IN,
	ZOOM_OUT,
	
	FOCUS_FAR,
	FOCUS_NEAR,
	
	START,
	STOP
}
