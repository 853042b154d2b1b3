/*
 * Records a camera's MJPEG stream through the recorder screen of VideoActivity under Robolectric,
 * with a local HttpCameraStub server as the camera, then checks the written movie with the
 * external ffprobe command. setUp resets Config, sets a 320 recording width and debug level 1,
 * starts the server and registers one camera named "gate". record() opens the video screen, then a
 * second VideoActivity from the intent the recorder button starts, lets it run three seconds, goes
 * back and reads the frame count the encoder thread logged. movie() finds the one output file and
 * probe() reads codec, size and frame count back from it.
 */
package org.syrovan.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.syrovan.HttpCameraStub;
import org.syrovan.TestSupport;
import org.syrovan.config.Camera;
import org.syrovan.config.CameraControlList;
import org.syrovan.config.CameraList;
import org.syrovan.config.CameraModelList;
import org.syrovan.config.Config;
import org.syrovan.utils.MoviesUtils;

/**
 * Recording the MJPEG stream of the HTTP camera stand-in from the Video screen: x264, then the libav .mkv writer,
 * or a .h264 file muxed into an .mp4. ffprobe (Debian's ffmpeg) reads the files back.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoActivityRecordingTest {

	/**
	 * tearDown stops whichever of the two screens a test created.
	 */
	private HttpCameraStub stub;
	private ActivityController<VideoActivity> video;
	private ActivityController<VideoActivity> recorder;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetConfiguration();
		Config.setInstanceRecordingWidth(320);
		// the encoder thread logs how many frames it encoded (after the Config constructor, which sets the level to 0)
		Config.setInstanceDebugLevel(1);
		stub = HttpCameraStub.start("admin", "secret");
		CameraList.getInstanceAddCamera(new Camera("gate", CameraModelList.HEDEN576, CameraControlList.NO_CONTROL,
				"127.0.0.1", stub.getPort(), "", 0, "admin", "secret"));
	}

	@After
	public void tearDown() {
		// The server is closed in finally, so it stops even when stopping a screen throws.
		try {
			if (recorder != null) {
				recorder.pause().stop();
			}
			if (video != null) {
				video.pause().stop();
			}
		} finally {
			stub.close();
		}
	}

	/**
	 * Idles the main looper so queued startup work runs, calls the surface callbacks itself with a
	 * 640x480 size, then waits up to 20000 ms for the view to become active.
	 */
	private static MjpegView showStream(ActivityController<VideoActivity> controller) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		MjpegView view = controller.get().findViewById(R.id.mjpegView);
		view.surfaceCreated(view.getHolder());
		view.surfaceChanged(view.getHolder(), 0, 640, 480);
		TestSupport.waitUntil("the stream", 20000, view::isActive);
		return view;
	}

	/** Video screen, its recorder button, a few seconds in the recording screen, back; returns the frames encoded. */
	private int record() throws Exception {
		video = Robolectric.buildActivity(VideoActivity.class).setup().visible();
		showStream(video);
		video.get().onClickId(R.id.videorecorder);
		// Robolectric only records the started intent, so the recorder screen is built by hand
		// from it on the next line.
		Intent intent = shadowOf(video.get()).getNextStartedActivityForResult().intent;
		recorder = Robolectric.buildActivity(VideoActivity.class, intent).setup().visible();
		showStream(recorder);
		assertEquals(View.VISIBLE, recorder.get().findViewById(R.id.recordButton).getVisibility());
		Thread.sleep(3000);
		recorder.get().onBackPressed();
		// framesEncoded() stays -1 until the encoder thread logs its count, so this waits for that
		// thread to finish.
		TestSupport.waitUntil("the encoder thread's end", 20000, () -> framesEncoded() >= 0);
		return framesEncoded();
	}

	private static int framesEncoded() {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LiveEncoderThread")) {
			if (item.msg.startsWith("Frames and Rate Read")) {
				// Takes the digits between the colon and the next space of the first matching
				// message, e.g. "Frames and Rate Read: 75 frames" gives 75.
				return Integer.parseInt(item.msg.replaceAll(".*: *(\\d+) .*", "$1"));
			}
		}
		return -1;
	}

	private static File movie(String extension) {
		// listFiles gives null if the directory is missing, and a file comes back only when
		// exactly one matches, so leftovers or duplicates make the caller fail.
		File[] movies = MoviesUtils.getMovieDirectory("MCIPCameraView19").listFiles((dir, name) -> name.startsWith("gate_") && name.endsWith(extension));
		return movies != null && movies.length == 1 ? movies[0] : null;
	}

	private static String probe(File movie) throws Exception {
		return probe(movie, "stream=codec_name,width,height,nb_read_frames");
	}

	private static String probe(File movie, String entries) throws Exception {
		// -count_frames makes ffprobe decode the stream to fill nb_read_frames, and csv=p=0 prints
		// bare comma-separated values such as "h264,320,240,75"; error output is merged in so a
		// failure shows up in the compared text.
		Process ffprobe = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-select_streams", "v:0",
				"-show_entries", entries, "-of", "csv=p=0", movie.getPath())
				.redirectErrorStream(true).start();
		String out = new String(ffprobe.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		ffprobe.waitFor();
		return out;
	}

	@Test
	public void recordsTheStreamIntoAMatroskaFile() throws Exception {
		int encoded = record();
		File mkv = movie(".mkv");
		assertNotNull(mkv);
		assertEquals("h264,320,240," + encoded, probe(mkv));
	}

	@Test
	public void withoutLibAVMuxesTheH264FileIntoAnMp4() throws Exception {
		Config.setInstanceUseLibAV(false);
		int encoded = record();
		TestSupport.waitUntil("the .h264 muxed and deleted", 20000, () -> movie(".h264") == null && movie(".mp4") != null);
		assertEquals("h264,320,240," + encoded, probe(movie(".mp4")));
		// each picture lasts one period of the recording frame rate
		double rate = Config.getInstanceRecordingFrameRate();
		// The duration must equal frames divided by the frame rate within one frame period, e.g.
		// 75 frames at 25 fps gives 3.0 s within 0.04 s.
		assertEquals(encoded / rate, Double.parseDouble(probe(movie(".mp4"), "format=duration")), 1 / rate);
	}
}
