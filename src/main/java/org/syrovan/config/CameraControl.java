/*
 * Groups a camera's name and description with the control actions it offers: one CameraControlURL
 * each for reboot and reset, and a CameraControlMove holding the movement endpoints. The
 * constructor sets only name and description, so the reboot, reset and move fields stay null until
 * their setters are called, and callers reading them must allow for null.
 */
package org.syrovan.config;

public class CameraControl {
	private static final String TAG = CameraControl.class.getSimpleName();
	
	private String name;
	private CameraControlURL cameraReboot;
	private CameraControlURL cameraReset;
	private CameraControlMove cameraMove;
	private String description;
	
	public CameraControl(String name, String description) {
		this.name = name;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public CameraControlURL getCameraReboot() {
		return cameraReboot;
	}

	public void setCameraReboot(CameraControlURL cameraReboot) {
		this.cameraReboot = cameraReboot;
	}

	public CameraControlURL getCameraReset() {
		return cameraReset;
	}

	public void setCameraReset(CameraControlURL cameraReset) {
		this.cameraReset = cameraReset;
	}

	public CameraControlMove getCameraMove() {
		return cameraMove;
	}

	public void setCameraMove(CameraControlMove cameraMove) {
		this.cameraMove = cameraMove;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
}
