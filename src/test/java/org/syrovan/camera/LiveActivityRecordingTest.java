package org.syrovan.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;
import org.syrovan.HttpCameraStub;
import org.syrovan.TestSupport;
import org.syrovan.config.Camera;
import org.syrovan.config.CameraControlList;
import org.syrovan.config.CameraList;
import org.syrovan.config.CameraModelList;
import org.syrovan.config.Config;
import org.syrovan.live.LiveRecordThread;
import org.syrovan.utils.MoviesUtils;

/**
 * Recording the RTSP stand-in (stubs/rtsp_camera.py, H.264 320x176 at 15 frames/s) from the live view, on the OpenH264
 * path and on the MediaCodec path: the libav .mkv writer, or a .h264 file muxed into an .mp4. ffprobe reads them back.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveActivityRecordingTest {

	/** two seconds of the stream */
	private static final int PICTURES = 30;

	private static HttpCameraStub rtspCamera;

	private final LiveSurface surface = new LiveSurface(320, 176);
	private final LiveSurface recorderSurface = new LiveSurface(320, 176);
	private ActivityController<LiveActivity> live;
	private ActivityController<LiveActivity> recorder;

	@BeforeClass
	public static void startCamera() throws Exception {
		// Runs through HttpCameraStub, which prints the port first. The user and password must
		// match the camera built in camera().
		rtspCamera = HttpCameraStub.start("rtsp_camera.py", "admin", "secret");
	}

	@AfterClass
	public static void stopCamera() throws Exception {
		rtspCamera.close();
	}

	@Before
	public void setUp() throws Exception {
		TestSupport.resetConfiguration();
	}

	@After
	public void tearDown() {
		// The recorder was opened on top of the live view, so it goes first.
		if (recorder != null) {
			recorder.pause().stop().destroy();
		}
		if (live != null) {
			live.pause().stop().destroy();
		}
	}

	private Camera camera() {
		Camera camera = new Camera("porch", CameraModelList.HEDENRTSP13, CameraControlList.NO_CONTROL, "127.0.0.1", rtspCamera.getPort(), "", 0, "admin", "secret");
		CameraList.getInstanceAddCamera(camera);
		Config.setInstanceCurrentCamera(camera);
		return camera;
	}

	/** the live view, its recorder button, the recording screen until the stream has gone on for a while, back */
	private void record(TestSupport.Condition streamed) throws Exception {
		live = surface.open(null);
		live.get().onClickId(R.id.videorecorder);
		// Robolectric does not start the activity, so the recorder is opened from the intent the
		// live view asked for.
		Intent intent = shadowOf(live.get()).getNextStartedActivityForResult().intent;
		recorder = recorderSurface.open(intent);
		TestSupport.waitUntil("the stream recorded", 20000, streamed);
		recorder.get().onBackPressed();
	}

	/** the OpenH264 path draws the pictures it decodes (from the first key frame on) on the surface */
	private void recordOpenH264() throws Exception {
		camera();
		record(() -> recorderSurface.posted.get() >= PICTURES);
	}

	/** the MediaCodec path queues the NAL units into a decoder of a device's buffer sizes; the pictures counted from the first key frame on */
	private void recordMediaCodec() throws Exception {
		AtomicInteger pictures = new AtomicInteger();
		// Input buffers of 1 << 20 = 1048576 bytes; output buffers of 320 * 176 * 3 / 2 = 84480
		// bytes, one 4:2:0 picture.
		ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 20, 320 * 176 * 3 / 2,
				new ShadowMediaCodec.CodecConfig.Codec() {
					@Override
					public void process(ByteBuffer in, ByteBuffer out) {
						// Each buffer is taken to begin with a 4-byte start code, so byte 4 is the
						// NAL header and its low 5 bits are the type (5 key frame, 1 other slice).
						// The absolute get leaves the position as it is.
						int type = in.remaining() > 5 ? in.get(in.position() + 4) & 0x1f : 0;
						// the first slice of a picture (first_mb_in_slice 0: its first bit is 1)
						boolean first = type != 0 && (in.get(in.position() + 5) & 0x80) != 0;
						// Other pictures count only after a key frame, the point where decoding
						// can start.
						if (first && (type == 5 || (type == 1 && pictures.get() > 0))) {
							pictures.incrementAndGet();
						}
					}

					@Override
					public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
					}
				}));
		// useLiveView is the only setting that differs from the OpenH264 path.
		camera().setUseLiveView(true);
		record(() -> pictures.get() >= PICTURES);
	}

	private static File movie(String extension) {
		File[] movies = MoviesUtils.getMovieDirectory("MCIPCameraView19").listFiles((dir, name) -> name.startsWith("porch_") && name.endsWith(extension));
		// Null unless exactly one file matches, so a movie left by another test makes the check
		// fail.
		return movies != null && movies.length == 1 ? movies[0] : null;
	}

	/** "codec,width,height,frames" of the movie's video stream, then the movie's duration in seconds */
	private static String probe(File movie) throws Exception {
		// ffprobe must be on the PATH. -count_frames decodes the whole stream to count its frames.
		// The output is the stream line, e.g. "h264,320,176,29", then the duration line.
		Process ffprobe = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-select_streams", "v:0",
				"-show_entries", "stream=codec_name,width,height,nb_read_frames:format=duration", "-of", "csv=p=0", movie.getPath())
				.redirectErrorStream(true).start();
		String out = new String(ffprobe.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		ffprobe.waitFor();
		return out;
	}

	/*
	 * an H.264 stream of the camera's size holding the pictures the app had when the recording stopped (but the last,
	 * which the writer leaves out if it has no later one), each at its time (15 a second)
	 */
	private static void assertCameraStream(File movie) throws Exception {
		String probed = probe(movie);
		assertTrue(probed, probed.matches("h264,320,176,\\d+\\s+[0-9.]+"));
		// Split on commas and whitespace, index 3 is the frame count. Split on whitespace alone,
		// index 1 is the duration.
		int frames = Integer.parseInt(probed.split("[,\\s]+")[3]);
		// One less than PICTURES, since the writer can leave out the last picture.
		assertTrue(probed, frames >= PICTURES - 1);
		// The frames span frames - 1 steps of 1/15 s: 30 frames give 29 / 15 ≈ 1.93 s, within 0.15
		// s.
		assertEquals(probed, (frames - 1) / 15.0, Double.parseDouble(probed.split("\\s+")[1]), 0.15);
	}

	@Test
	public void openH264PathRecordsIntoAMatroskaFile() throws Exception {
		recordOpenH264();
		assertCameraStream(movie(".mkv"));
	}

	@Test
	public void mediaCodecPathRecordsIntoAMatroskaFile() throws Exception {
		recordMediaCodec();
		assertCameraStream(movie(".mkv"));
	}

	@Test
	public void openH264PathWithoutLibAVMuxesTheH264FileIntoAnMp4() throws Exception {
		Config.setInstanceUseLibAV(false);
		recordOpenH264();
		TestSupport.waitUntil("the .h264 muxed and deleted", 20000, () -> movie(".h264") == null && movie(".mp4") != null);
		assertCameraStream(movie(".mp4"));
	}

	@Test
	public void failedMuxingKeepsTheH264File() throws Exception {
		Config.setInstanceUseLibAV(false);
		// the .mp4 names of the next 40 s taken by folders: no .mp4 can be written
		long now = System.currentTimeMillis();
		for (int second = 0; second < 40; second++) {
			// The folders use the movie naming pattern at every second for 40 s, more than the
			// recording and its 20 s wait.
			new File(MoviesUtils.getMovieDirectory("MCIPCameraView19"), "porch_" + new SimpleDateFormat("yyyy.MM.dd_HH.mm.ss").format(new Date(now + second * 1000L)) + ".mp4").mkdirs();
		}
		recordOpenH264();
		// No LiveRecordThread alive means the muxing attempt has ended.
		TestSupport.waitUntil("the muxing over", 20000, () -> Thread.getAllStackTraces().keySet().stream().noneMatch(LiveRecordThread.class::isInstance));
		File h264 = movie(".h264");
		assertTrue("the .h264 kept", h264 != null && h264.length() > 0);
	}

	@Test
	public void mediaCodecPathWithoutLibAVMuxesTheH264FileIntoAnMp4() throws Exception {
		Config.setInstanceUseLibAV(false);
		recordMediaCodec();
		TestSupport.waitUntil("the .h264 muxed and deleted", 20000, () -> movie(".h264") == null && movie(".mp4") != null);
		assertCameraStream(movie(".mp4"));
	}
}
