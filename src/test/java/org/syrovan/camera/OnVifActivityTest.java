/*
 * Runs the OnVif screen's ONVIF, Foscam and Heden scan against three Python scripts and an HTTP
 * camera stub. It then checks the cameras the scan adds, the log it prints, what Save writes, and
 * that a found camera's photo can then be taken from the main screen. setUp starts the HTTP stub
 * first because every script is given its port, and it picks free ports for the RTSP and SOAP
 * addresses. Each test reaches the OnVif screen as a user does, through the main screen's search
 * dialog. It then calls scan, which ticks the search kinds, fills the credentials and waits for
 * the progress dialog to close.
 */
package org.syrovan.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.syrovan.HttpCameraStub;
import org.syrovan.TestSupport;
import org.syrovan.config.Camera;
import org.syrovan.config.CameraControlList;
import org.syrovan.config.CameraList;
import org.syrovan.config.CameraModelList;
import org.syrovan.config.Config;
import org.syrovan.config.MCStorage;

/** The OnVif screen's scan (ONVIF, Foscam, Heden) against the stand-ins, in the private network namespace of .ci/test. */
@RunWith(RobolectricTestRunner.class)
public class OnVifActivityTest {
	/**
	 * Every process startStandIn launched, in start order; index 0 is the ONVIF script, which one
	 * test replaces, and tearDown destroys them all.
	 */
	private final List<Process> standIns = new ArrayList<Process>();
	private HttpCameraStub http;
	private int httpPort;
	private int rtspPort;
	private int soapPort;
	/**
	 * Null until openFromMainScreen runs; tearDown pauses and stops the main screen only when it
	 * was built.
	 */
	private ActivityController<MjpegActivity> main;
	/**
	 * The intent the main screen started for the OnVif screen; it builds that screen, and the test
	 * later returns a result under it to the main screen.
	 */
	private Intent onVifIntent;

	@Before
	public void setUp() throws Exception {
		// the scan multicasts and broadcasts: it must only run where loopback is the one interface
		assertEquals("run the tests with bash .ci/test", Collections.singletonList("lo"),
				Collections.list(NetworkInterface.getNetworkInterfaces()).stream().map(NetworkInterface::getName).collect(Collectors.toList()));
		TestSupport.resetConfiguration();
		// The UseLibCurl flag is set off before the stub or any request exists, as the Panorama
		// and Photo tests also do.
		Config.setInstanceUseLibCurl(false);
		http = HttpCameraStub.start("admin", "secret");
		httpPort = http.getPort();
		// Both ports only need to be unused when the ONVIF script binds them; the scan results are
		// later checked against them.
		rtspPort = freePort();
		soapPort = freePort();
		// The ONVIF script gets its SOAP port, the HTTP and RTSP host:port pairs it announces, and
		// the credentials; the cameras found are then expected to carry these HTTP and RTSP ports.
		startStandIn("onvif_camera.py", "" + soapPort, "127.0.0.1:" + httpPort, "127.0.0.1:" + rtspPort, "admin", "secret");
		startStandIn("foscam_search.py", "127.0.0.1:" + httpPort, "garden", "11.37.2.49", "2.4.10.5");
		startStandIn("heden_search.py", "127.0.0.1:" + httpPort, "MSE-123456-ABCDE", "porch");
	}

	@After
	public void tearDown() {
		if (main != null) {
			main.pause().stop();
		}
		http.close();
		for (Process process : standIns) {
			process.destroy();
		}
	}

	private static int freePort() throws Exception {
		// Port 0 asks the system for an unused port; try-with-resources closes the socket before
		// returning, so a script can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private void startStandIn(String script, String... args) throws Exception {
		// Scripts are run from the stubs folder under the working directory, with a fixed
		// interpreter path.
		List<String> command = new ArrayList<String>(Arrays.asList("/usr/bin/python3", "stubs/" + script));
		command.addAll(Arrays.asList(args));
		// Script errors go to the test's own stderr, while stdout stays a pipe for the handshake
		// below.
		Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		standIns.add(process);
		// Blocks until the script's first line, which must be exactly "ready"; any other line, or
		// end of stream read as null, fails setup before a scan starts.
		assertEquals("ready", new BufferedReader(new InputStreamReader(process.getInputStream())).readLine());
	}

	// as the program does: the main screen finds no camera and the user accepts to search
	private OnVifActivity openFromMainScreen() {
		main = Robolectric.buildActivity(MjpegActivity.class).setup().visible();
		shadowOf(Looper.getMainLooper()).idle();
		// Accepts the main screen's no-camera dialog, which starts the OnVif screen as the next
		// activity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		onVifIntent = shadowOf(main.get()).getNextStartedActivity();
		return Robolectric.buildActivity(OnVifActivity.class, onVifIntent).setup().visible().get();
	}

	/**
	 * Returns the whole log text after the scan; only the ONVIF box is always ticked, and Foscam
	 * and Heden follow the flag.
	 */
	private String scan(OnVifActivity activity, String password, boolean foscamAndHeden) throws Exception {
		((CheckBox) activity.findViewById(R.id.searchonvif)).setChecked(true);
		((CheckBox) activity.findViewById(R.id.searchfoscam)).setChecked(foscamAndHeden);
		((CheckBox) activity.findViewById(R.id.searchheden)).setChecked(foscamAndHeden);
		((TextView) activity.findViewById(R.id.usernameedit)).setText("admin");
		((TextView) activity.findViewById(R.id.passwordedit)).setText(password);
		// The progress dialog is read right after the click, so the scan button must show it at
		// once; the wait ends when it hides, after at most 30 s.
		activity.findViewById(R.id.scan).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		TestSupport.waitUntil("the end of the scan", 30000, () -> !progress.isShowing());
		return ((TextView) activity.findViewById(R.id.logView)).getText().toString();
	}

	@Test
	public void scanFindsOnVifFoscamAndHedenCameras() throws Exception {
		OnVifActivity activity = openFromMainScreen();
		String log = scan(activity, "secret", true);

		// The ONVIF camera is added twice under its address, with _H for its HTTP stream and _R
		// for its RTSP stream, and the model name also ends in _H.
		Camera onVifH = CameraList.getCameraByName("127.0.0.1_H");
		assertEquals("Syrovan-IPC-100_H", onVifH.getCameraModel().getName());
		assertEquals(Integer.valueOf(httpPort), onVifH.getIntranetPort());
		// The photo and video URLs carry the user and password as query parameters, taken from the
		// credentials the test typed.
		assertEquals("http://127.0.0.1:" + httpPort + "/tmpfs/snap.jpg?-usr=admin&-pwd=secret", onVifH.getPhotoUrl(false));
		assertEquals("http://127.0.0.1:" + httpPort + "/cgi-bin/hi3510/mjpegstream.cgi?-chn=11&-usr=admin&-pwd=secret", onVifH.getVideoUrl(false));
		assertEquals(Integer.valueOf(1280), onVifH.getPhotoWidth());
		assertEquals(Integer.valueOf(720), onVifH.getPhotoHeight());
		Camera onVifR = CameraList.getCameraByName("127.0.0.1_R");
		assertEquals(Integer.valueOf(rtspPort), onVifR.getIntranetPort());
		assertEquals("rtsp://127.0.0.1:" + rtspPort + "/11", onVifR.getVideoUrl(false));

		// Foscam and Heden cameras are named from the name their script announced, then the
		// address, then _H.
		Camera foscam = CameraList.getCameraByName("garden_127.0.0.1_H");
		assertEquals(CameraModelList.FOSCAM576, foscam.getCameraModel().getName());
		assertEquals(CameraControlList.FOSCAM_LR_FIX, foscam.getCameraControl().getName());
		assertEquals(Integer.valueOf(httpPort), foscam.getIntranetPort());
		Camera heden = CameraList.getCameraByName("porch_127.0.0.1_H");
		assertEquals(CameraModelList.HEDEN576, heden.getCameraModel().getName());
		assertEquals(CameraControlList.HEDEN_LR_PTZ, heden.getCameraControl().getName());
		assertEquals("127.0.0.1", heden.getIntranetHost());
		assertEquals(Integer.valueOf(httpPort), heden.getIntranetPort());
		assertEquals("admin", heden.getUsername());

		// The log is compared exactly, with every line ending in CRLF: the ONVIF entries come
		// first, then Foscam, then Heden.
		assertEquals("Address : 127.0.0.1 - Port : " + soapPort + "\r\n- Manufacturer : Syrovan - Model : IPC-100\r\n"
				+ "- Http Video Stream : http://127.0.0.1:" + httpPort + "/cgi-bin/hi3510/mjpegstream.cgi?-chn=11&-usr=admin&-pwd=secret\r\n"
				+ "- Rtsp Video Stream : rtsp://127.0.0.1:" + rtspPort + "/11\r\n"
				+ "Foscam Camera - Id:00626E000001 - Name:garden - http://127.0.0.1:" + httpPort + "\r\n"
				+ "Heden Camera - Id:MSE-123456-ABCDE - Name:porch - http://127.0.0.1:" + httpPort + "\r\n", log);

		// After Save, the configuration is reset and read back from storage, so the equal photo
		// URL proves the camera was written.
		activity.findViewById(R.id.save).performClick();
		TestSupport.resetConfiguration();
		new MCStorage().deSerializeConfigurationA(activity);
		assertEquals(onVifH.getPhotoUrl(false), CameraList.getCameraByName("127.0.0.1_H").getPhotoUrl(false));

		// back on the main screen, the first new camera's button shows its photo
		shadowOf(main.get()).receiveResult(onVifIntent, Activity.RESULT_CANCELED, null);
		MjpegView view = main.get().findViewById(R.id.mjpegView);
		// Robolectric creates no drawing surface, so the view's surface callbacks are called by
		// hand with a 640x480 size before the camera button is pressed.
		view.surfaceCreated(view.getHolder());
		view.surfaceChanged(view.getHolder(), 0, 640, 480);
		main.get().findViewById(R.id.button01).performClick();
		// as a user does: Take photo once the camera's photo is shown, not while its picture thread still runs
		TestSupport.waitUntil("the camera's photo", 20000, view::isActive);
		main.get().onClickId(R.id.takephoto);
		TestSupport.waitUntil("the photo", 20000, () -> TestSupport.savedPhoto("127.0.0.1_H", 0) != null);
		Bitmap photo = TestSupport.savedPhoto("127.0.0.1_H", 0);
		// The saved photo is 1280x720, the photo size found at scan time, not the 640x480 view
		// size.
		assertEquals(1280, photo.getWidth());
		assertEquals(720, photo.getHeight());
		// The stub's log line shows the snapshot request reached the camera's photo URL with the
		// scan's credentials and got a 200.
		assertNotNull(http.waitForLog("photo 200 /tmpfs/snap.jpg?-usr=admin&-pwd=secret", 20000));
	}

	@Test
	public void wrongPasswordFindsNoOnVifCamera() throws Exception {
		// With a wrong password and only ONVIF searched, the log stays empty and neither the _H
		// nor the _R camera is added.
		String log = scan(openFromMainScreen(), "wrong", false);

		assertEquals("", log);
		assertNull(CameraList.getCameraByName("127.0.0.1_H"));
		assertNull(CameraList.getCameraByName("127.0.0.1_R"));
		// the scan's multicast socket (any address, port 3702) is closed
		String udp = new String(Files.readAllBytes(Paths.get("/proc/net/udp"))) + new String(Files.readAllBytes(Paths.get("/proc/net/udp6")));
		// The (?s) flag lets . match line breaks, so one pattern searches every socket line of
		// both the IPv4 and the IPv6 tables.
		assertFalse(udp, udp.matches("(?s).*: 0+:0E76 .*"));
	}

	@Test
	public void scanFollowsAddressesWithoutPortOrPath() throws Exception {
		// the ONVIF camera on the default HTTP port (free in the tests' namespace), announced as http://127.0.0.1,
		// its stream URIs with no port
		standIns.get(0).destroy();
		// Waiting for the old ONVIF script to exit frees its port before the new one starts; the
		// dead process stays in standIns and tearDown destroys it again.
		standIns.get(0).waitFor();
		// The camera listens on port 80, and its HTTP and RTSP addresses are bare hosts, so the
		// expected ports 80 and 554 are defaults rather than values the script sent.
		startStandIn("onvif_camera.py", "80", "127.0.0.1", "127.0.0.1", "admin", "secret", "http://127.0.0.1");
		scan(openFromMainScreen(), "secret", false);

		assertEquals("Syrovan-IPC-100_H", CameraList.getCameraByName("127.0.0.1_H").getCameraModel().getName());
		assertEquals(Integer.valueOf(80), CameraList.getCameraByName("127.0.0.1_H").getIntranetPort());
		assertEquals(Integer.valueOf(554), CameraList.getCameraByName("127.0.0.1_R").getIntranetPort());
	}
}
