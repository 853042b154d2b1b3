/*
 * Collects one CameraControlURL per camera motion: home, the four directions, zoom in and out, and
 * focus far and near. Every field starts null and changes only through its own setter, so the
 * getter of any motion never set returns null. Code reading this object must treat null as an
 * unset motion.
 */
package org.syrovan.config;

public class CameraControlMove {
	private static final String TAG = CameraControlMove.class.getSimpleName();
	
	private CameraControlURL cameraHome;
	private CameraControlURL cameraUp;
	private CameraControlURL cameraDown;
	private CameraControlURL cameraLeft;
	private CameraControlURL cameraRight;
	/**
	 * Zoom and focus come in opposing pairs, and setting one side of a pair leaves the other side
	 * as it was.
	 */
	private CameraControlURL cameraZoomIn;
	private CameraControlURL cameraZoomOut;
	private CameraControlURL cameraFocusFar;
	private CameraControlURL cameraFocusNear;
	
	/**
	 * Leaves all nine endpoints null, so fill them through the setters before passing the object
	 * to code that reads them.
	 */
	public CameraControlMove() {
		
	}

	public CameraControlURL getCameraHome() {
		return cameraHome;
	}

	public void setCameraHome(CameraControlURL cameraHome) {
		this.cameraHome = cameraHome;
	}

	public CameraControlURL getCameraUp() {
		return cameraUp;
	}

	public void setCameraUp(CameraControlURL cameraUp) {
		this.cameraUp = cameraUp;
	}

	public CameraControlURL getCameraDown() {
		return cameraDown;
	}

	public void setCameraDown(CameraControlURL cameraDown) {
		this.cameraDown = cameraDown;
	}

	public CameraControlURL getCameraLeft() {
		return cameraLeft;
	}

	public void setCameraLeft(CameraControlURL cameraLeft) {
		this.cameraLeft = cameraLeft;
	}

	public CameraControlURL getCameraRight() {
		return cameraRight;
	}

	public void setCameraRight(CameraControlURL cameraRight) {
		this.cameraRight = cameraRight;
	}

	public CameraControlURL getCameraZoomIn() {
		return cameraZoomIn;
	}

	public void setCameraZoomIn(CameraControlURL cameraZoomIn) {
		this.cameraZoomIn = cameraZoomIn;
	}
	
	public CameraControlURL getCameraZoomOut() {
		return cameraZoomOut;
	}

	public void setCameraZoomOut(CameraControlURL cameraZoomOut) {
		this.cameraZoomOut = cameraZoomOut;
	}

	public CameraControlURL getCameraFocusFar() {
		return cameraFocusFar;
	}

	public void setCameraFocusFar(CameraControlURL cameraFocusFar) {
		this.cameraFocusFar = cameraFocusFar;
	}

	public CameraControlURL getCameraFocusNear() {
		return cameraFocusNear;
	}

	public void setCameraFocusNear(CameraControlURL cameraFocusNear) {
		this.cameraFocusNear = cameraFocusNear;
	}
}
