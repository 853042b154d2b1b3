/*
 * Tests RTSPActivity against an RTSP camera script that HttpCameraStub starts. openRtspActivity
 * sets up a HEDENRTSP13 camera, starts RTSPActivity through ActivityUtils as the app does, and
 * returns the URI given to its VideoView. play then runs ffprobe on that URI with a bounded run
 * time. Other tests speak RTSP OPTIONS to the proxy on port 6000 directly. tearDown stops the
 * activity before closing the camera, so the next test can use port 6000.
 */
package org.syrovan.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.syrovan.HttpCameraStub;
import org.syrovan.TestSupport;
import org.syrovan.config.Camera;
import org.syrovan.config.CameraControlList;
import org.syrovan.config.CameraList;
import org.syrovan.config.CameraModelList;
import org.syrovan.config.Config;
import org.syrovan.utils.ActivityUtils;

/**
 * RTSPActivity against the RTSP camera stand-in: ffprobe plays the part of the device's player,
 * given the URI the VideoView got, through RTSPProxy (127.0.0.1:6000) which answers the camera's Digest challenge.
 */
@RunWith(RobolectricTestRunner.class)
public class RTSPActivityTest {

	/**
	 * Runs rtsp_camera.py and accepts admin/secret; the password handed to openRtspActivity
	 * decides whether the camera accepts or refuses.
	 */
	private HttpCameraStub standIn;
	/**
	 * Set by openRtspActivity or by the no-camera test; tearDown runs pause, stop and destroy only
	 * when it is set.
	 */
	private ActivityController<RTSPActivity> controller;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetConfiguration();
		standIn = HttpCameraStub.start("rtsp_camera.py", "admin", "secret");
	}

	@After
	public void tearDown() throws Exception {
		if (controller != null) {
			// onStop closes the proxy, so port 6000 is free for the next test
			controller.pause().stop().destroy();
		}
		standIn.close();
	}

	@Test
	public void playerReadsTheCameraVideoThroughTheProxyWithoutAudio() throws Exception {
		String[] player = play(openRtspActivity("secret"));
		// play returns the exit code as text at index 0, and the URI with ffprobe's output at
		// index 1, which serves as the failure message.
		assertEquals(player[1], "0", player[0]);
		// The camera's video must come out as 320x176 H.264 with at least one packet from stream
		// 0, and no audio stream must be listed.
		assertTrue(player[1], player[1].contains("stream|codec_name=h264|codec_type=video|width=320|height=176"));
		assertTrue(player[1], player[1].contains("packet|stream_index=0"));
		assertFalse(player[1], player[1].contains("codec_type=audio"));
	}

	@Test
	public void playerGetsTheCameraRefusalWithAWrongPassword() throws Exception {
		String[] player = play(openRtspActivity("wrong"));
		// Any non-zero exit, including one from timeout, passes as long as the output mentions
		// 401.
		assertNotEquals(player[1], "0", player[0]);
		assertTrue(player[1], player[1].contains("401"));
	}

	@Test
	public void noLoadingDialogBlocksTheScreenWithoutACurrentCamera() {
		controller = Robolectric.buildActivity(RTSPActivity.class).setup().visible();
		shadowOf(Looper.getMainLooper()).idle();
		// No dialog has been shown at all, so getLatestDialog returns null.
		assertNull(ShadowDialog.getLatestDialog());
	}

	// Back from full screen goes through onStop and onRestart, as back from the background does
	@Test
	public void playerReadsTheCameraVideoAgainAfterFullScreen() throws Exception {
		String uri = openRtspActivity("secret");
		// Full screen starts another activity, whose intent is kept so its result can be
		// delivered.
		controller.get().onClickId(R.id.fullscreen);
		Intent fullScreen = shadowOf(controller.get()).getNextStartedActivity();
		// Leaving for full screen and coming back is played as pause, stop and restart; the result
		// arrives before resume, the order in which Android calls them.
		controller.pause().stop().restart();
		shadowOf(controller.get()).receiveResult(fullScreen, Activity.RESULT_CANCELED, null);
		controller.resume();
		// The URI read before full screen is reused, so the proxy must serve it again after the
		// restart.
		String[] player = play(uri);
		assertEquals(player[1], "0", player[0]);
	}

	@Test
	public void aSecondPlayerLeavesTheFirstPlayersSessionItsOwn() throws Exception {
		openRtspActivity("secret");
		try (Socket first = proxyClient()) {
			// Each connection sends OPTIONS with CSeq 1, and the first one sends CSeq 2 once the
			// second is open; its answer must carry CSeq 2, so answers are not crossed between
			// players.
			assertTrue(options(first, 1).startsWith("RTSP/1.0 200"));
			try (Socket second = proxyClient()) {
				assertTrue(options(second, 1).startsWith("RTSP/1.0 200"));
				String answer = options(first, 2);
				assertTrue(answer, answer.startsWith("RTSP/1.0 200") && answer.contains("CSeq: 2"));
			}
		}
	}

	@Test
	public void theProxyClosesThePlayersConnectionWhenTheCameraIsUnreachable() throws Exception {
		// The camera is closed before the activity opens, so the proxy can still accept the player
		// but has no camera to reach.
		standIn.close();
		openRtspActivity("secret");
		try (Socket player = proxyClient()) {
			// A read of -1 is end of stream: the proxy closed the player's connection instead of
			// leaving it open until the 10 s timeout.
			assertEquals(-1, player.getInputStream().read());
		}
	}

	/** A player's connection to the proxy, once it listens; reads time out after 10 s */
	private static Socket proxyClient() throws Exception {
		// Up to 51 attempts 100 ms apart, about 5 s, because the proxy may not listen yet right
		// after the activity starts; the last failure is rethrown.
		for (int i = 0; ; i++) {
			try {
				Socket socket = new Socket("127.0.0.1", 6000);
				socket.setSoTimeout(10000);
				return socket;
			} catch (ConnectException e) {
				if (i == 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	/** A player's OPTIONS request through the proxy, and the answer */
	private static String options(Socket socket, int cseq) throws Exception {
		// The request ends with an empty line, which completes the RTSP header block.
		socket.getOutputStream().write(("OPTIONS rtsp://localhost:6000/13 RTSP/1.0\r\nCSeq: " + cseq + "\r\n\r\n").getBytes());
		byte[] answer = new byte[4096];
		// Takes what a single read returns, at most 4096 bytes; end of stream gives an empty
		// string.
		int read = socket.getInputStream().read(answer);
		return read < 0 ? "" : new String(answer, 0, read, StandardCharsets.UTF_8);
	}

	/** Opens RTSPActivity on a HEDENRTSP13 camera at the stand-in as the app does, lays it out, returns the VideoView's URI. */
	private String openRtspActivity(String password) {
		Camera camera = new Camera("porch", CameraModelList.HEDENRTSP13, CameraControlList.NO_CONTROL,
				"127.0.0.1", standIn.getPort(), "", 0, "admin", password);
		// The camera is set to use the VideoView, whose URI this method returns.
		camera.setUseVideoView(true);
		CameraList.getInstanceAddCamera(camera);
		Config.setInstanceCurrentCamera(camera);
		// A plain host activity makes the call, so the intent it starts can be read from its
		// shadow.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(ActivityUtils.startRtspActivity(host, camera));
		Intent intent = shadowOf(host).getNextStartedActivity();
		controller = Robolectric.buildActivity(RTSPActivity.class, intent).setup().visible();
		shadowOf(Looper.getMainLooper()).idle();
		VideoView videoView = controller.get().findViewById(R.id.videoView);
		return shadowOf(videoView).getVideoURIString();
	}

	/** ffprobe over RTSP/TCP reading 10 packets, bounded in time: {exit code, output} */
	private static String[] play(String uri) throws Exception {
		// timeout caps the whole run at 60 s, -rw_timeout allows 20 s per read in microseconds,
		// and %+#10 stops after 10 packets.
		Process process = new ProcessBuilder("timeout", "60", "ffprobe", "-v", "error", "-rw_timeout", "20000000",
				"-rtsp_transport", "tcp", "-read_intervals", "%+#10",
				"-show_entries", "stream=codec_type,codec_name,width,height:packet=stream_index", "-of", "compact", uri)
				.redirectErrorStream(true).start();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try (InputStream in = process.getInputStream()) {
			// All output is read before waitFor, so ffprobe cannot block on a full pipe.
			in.transferTo(output);
		}
		return new String[] {Integer.toString(process.waitFor()), uri + "\n" + output.toString(StandardCharsets.UTF_8)};
	}
}
