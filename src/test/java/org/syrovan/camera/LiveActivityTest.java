package org.syrovan.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;
import org.syrovan.HttpCameraStub;
import org.syrovan.TestSupport;
import org.syrovan.config.Camera;
import org.syrovan.config.CameraControlList;
import org.syrovan.config.CameraList;
import org.syrovan.config.CameraModelList;
import org.syrovan.config.Config;
import org.syrovan.live.LiveUtils;
import org.syrovan.live.LiveView;

/**
 * LiveActivity on an RTSP camera (the stand-in stubs/rtsp_camera.py, model HEDENRTSP13: H.264 320x176 and PCMA).
 */
@RunWith(RobolectricTestRunner.class)
public class LiveActivityTest {

	/**
	 * The stream's picture size; LiveSurface's bitmap is made this size, so a picture drawn 1:1
	 * fills it exactly.
	 */
	private static final int WIDTH = 320;
	private static final int HEIGHT = 176;
	/**
	 * The four-byte Annex-B start code that comes before each NAL unit the decoder is given.
	 */
	private static final byte[] START_CODE = {0, 0, 0, 1};

	private static HttpCameraStub rtspCamera;

	private ActivityController<LiveActivity> controller;
	private final LiveSurface surface = new LiveSurface(WIDTH, HEIGHT);

	@BeforeClass
	public static void startCamera() throws Exception {
		// One stub process serves every test of the class; it is started once here and closed in
		// stopCamera.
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
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	private Camera camera(String password) {
		// The camera points at the stub's local port with user admin and the given password, and
		// becomes current; a wrong password makes the stub answer with the 401 that
		// wrongPasswordShowsTheError waits for.
		Camera camera = new Camera("porch", CameraModelList.HEDENRTSP13, CameraControlList.NO_CONTROL, "127.0.0.1", rtspCamera.getPort(), "", 0, "admin", password);
		CameraList.getInstanceAddCamera(camera);
		Config.setInstanceCurrentCamera(camera);
		return camera;
	}

	private LiveActivity open() {
		// LiveSurface fires surfaceCreated and then surfaceChanged with its own holder; the
		// controller is kept so tearDown can take the activity down.
		controller = surface.open(null);
		return controller.get();
	}

	/* the colour bars of the test picture whose colour does not depend on the red/blue order */
	private static void assertColourBars(Bitmap picture) {
		// Samples row 90 in three bars, at x = 320/14 = 22, 320*7/14 = 160 and 320*9/14 = 205
		// (integer division); each channel must be above 150 or below 60.
		int grey = picture.getPixel(WIDTH / 14, 90);
		int green = picture.getPixel(WIDTH * 7 / 14, 90);
		int magenta = picture.getPixel(WIDTH * 9 / 14, 90);
		assertTrue(Integer.toHexString(grey), Color.red(grey) > 150 && Color.green(grey) > 150 && Color.blue(grey) > 150);
		assertTrue(Integer.toHexString(green), Color.green(green) > 150 && Color.red(green) < 60 && Color.blue(green) < 60);
		assertTrue(Integer.toHexString(magenta), Color.red(magenta) > 150 && Color.blue(magenta) > 150 && Color.green(magenta) < 60);
	}

	@Test
	public void decodesTheStreamOntoTheSurface() throws Exception {
		camera("secret");
		open();
		// Waits for five posts; the screen bitmap then holds the latest picture drawn.
		TestSupport.waitUntil("pictures drawn", 20000, () -> surface.posted.get() >= 5);
		// the picture covers the whole 320x176 surface, drawn 1:1
		assertEquals(0xff, Color.alpha(surface.screen.getPixel(WIDTH - 1, HEIGHT - 1)));
		assertColourBars(surface.screen);
	}

	@Test
	public void surfaceCreatedBeforeTheLayoutPlaysOnceLaidOut() throws Exception {
		camera("secret");
		// Only create has run when the surface is created, so the callback comes before start,
		// resume and layout; no surfaceChanged follows, and the pictures must still appear.
		controller = Robolectric.buildActivity(LiveActivity.class).create();
		surface.created(controller.get().findViewById(R.id.liveView));
		controller.start().postCreate(null).resume().visible();
		TestSupport.waitUntil("pictures drawn", 20000, () -> surface.posted.get() >= 5);
	}

	@Test
	public void takePhotoSavesTheDecodedPictureAsJpeg() throws Exception {
		camera("secret").setUseVideoConversion(true);
		LiveActivity activity = open();
		// At least one picture must be drawn first, so the photo has a decoded picture to save.
		TestSupport.waitUntil("pictures drawn", 20000, () -> surface.posted.get() >= 1);
		activity.onClickId(R.id.takephoto);
		// The toast is checked straight after the click, while the JPEG appears later, hence the
		// poll on savedPhoto.
		assertEquals(activity.getString(R.string.phototaken), ShadowToast.getTextOfLatestToast());
		TestSupport.waitUntil("photo saved", 20000, () -> TestSupport.savedPhoto("porch", 0) != null);
		Bitmap jpeg = TestSupport.savedPhoto("porch", 0);
		// The JPEG keeps the stream's 320x176 size and its colour bars.
		assertEquals(WIDTH, jpeg.getWidth());
		assertEquals(HEIGHT, jpeg.getHeight());
		assertColourBars(jpeg);
	}

	@Test
	public void takePhotoWithoutACameraSaysNoSnapshot() throws Exception {
		// No camera() call here, so after resetConfiguration there is no current camera and the
		// click gives the no-snapshot toast.
		LiveActivity activity = open();
		activity.onClickId(R.id.takephoto);
		assertEquals(activity.getString(R.string.nosnapshot), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void mediaCodecPathQueuesTheStream() throws Exception {
		MediaFormat[] configured = new MediaFormat[1];
		Set<Integer> queued = new HashSet<>();
		// Input buffers of 1 << 20 = 1048576 bytes, output buffers of 320 * 176 * 3 / 2 = 84480
		// bytes, the size of one 4:2:0 YUV picture.
		ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 20, WIDTH * HEIGHT * 3 / 2,
				new ShadowMediaCodec.CodecConfig.Codec() {
					@Override
					public void process(ByteBuffer in, ByteBuffer out) {
						byte[] prefix = new byte[4];
						// remaining() > 4 makes sure a byte follows the start code; prefix moves
						// the position past the four bytes, so get() reads the NAL header, whose
						// low five bits give the type (1 slice, 5 IDR slice, 7 SPS, 8 PPS).
						if (in.remaining() > 4 && Arrays.equals(START_CODE, prefix(in, prefix))) {
							// The set is also read in the waitUntil condition, so both sides lock
							// on it.
							synchronized (queued) {
								queued.add(in.get() & 0x1f);
							}
						}
					}

					@Override
					public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
						configured[0] = format;
					}
				}));
		camera("secret").setUseLiveView(true);
		open();
		// Waits until each of the types 1, 5, 7 and 8 has been seen at the start of some queued
		// buffer.
		TestSupport.waitUntil("IDR and P slices queued", 20000, () -> {
			synchronized (queued) {
				return queued.containsAll(Arrays.asList(1, 5, 7, 8));
			}
		});
		// the parameter sets of the SDP, in Annex-B as the decoder takes them
		byte[] sps = prefix(configured[0].getByteBuffer("csd-0"), new byte[5]);
		byte[] pps = prefix(configured[0].getByteBuffer("csd-1"), new byte[5]);
		// Five bytes are read from each csd buffer: bytes 0 to 3 must be the start code, and the
		// low five bits of byte 4 the type, 7 for csd-0 and 8 for csd-1.
		assertArrayEquals(START_CODE, Arrays.copyOf(sps, 4));
		assertEquals(7, sps[4] & 0x1f);
		assertArrayEquals(START_CODE, Arrays.copyOf(pps, 4));
		assertEquals(8, pps[4] & 0x1f);
	}

	/** the first bytes of a buffer, as many as it has */
	private static byte[] prefix(ByteBuffer buffer, byte[] prefix) {
		// Reads min(length, remaining) bytes, so a short buffer leaves the tail zero; the buffer's
		// position moves past what was read, which lets the queued-stream codec read the NAL
		// header next.
		buffer.get(prefix, 0, Math.min(prefix.length, buffer.remaining()));
		return prefix;
	}

	@Test
	public void wrongPasswordShowsTheError() throws Exception {
		// The global error message is static and outlives a test, so it is cleared before the wait
		// for the 401 in it.
		LiveUtils.setGlobalErrorMessage("");
		camera("wrong");
		open();
		TestSupport.waitUntil("401 signalled", 20000, () -> LiveUtils.getGlobalErrorMessage().contains("401"));
		assertTrue(LiveUtils.getGlobalErrorCode() < 0);
		LiveView liveView = controller.get().findViewById(R.id.liveView);
		// surfaceChanged is fired again by hand so the view draws; a post count of exactly 1 means
		// nothing was posted before this error drawing.
		surface.changed(liveView);
		assertEquals(1, surface.posted.get());
		int written = 0;
		// Counts pure white pixels in the top 40 rows across the whole width; more than 20 is
		// taken as error text drawn there.
		for (int x = 0; x < WIDTH; x++) {
			for (int y = 0; y < 40; y++) {
				if (surface.screen.getPixel(x, y) == Color.WHITE) {
					written++;
				}
			}
		}
		assertTrue("error text drawn", written > 20);
	}

	@Test
	public void audioCameraPlaysPcmaAt8000Hz() throws Exception {
		MediaFormat[] configured = new MediaFormat[1];
		AtomicInteger sent = new AtomicInteger();
		AtomicInteger played = new AtomicInteger();
		int[] playedRate = new int[1];
		int[] playedEncoding = new int[1];
		// as a device's audio/g711-alaw decoder: 16-bit little-endian PCM, two bytes a sample
		ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_G711_ALAW, new ShadowMediaCodec.CodecConfig(8192, 16384,
				new ShadowMediaCodec.CodecConfig.Codec() {
					@Override
					public void process(ByteBuffer in, ByteBuffer out) {
						// Counts the A-law bytes the app queued, for the final check of two PCM
						// bytes per byte.
						sent.addAndGet(in.remaining());
						out.order(ByteOrder.LITTLE_ENDIAN);
						while (in.hasRemaining()) {
							// A-law expansion: XOR with 0x55, segment from bits 4 to 6, step from
							// bits 0 to 3; for example 0xD5 ^ 0x55 = 0x80 gives segment 0 and
							// magnitude 0 + 8 = 8, positive because bit 7 is set.
							int alaw = in.get() ^ 0x55;
							int segment = (alaw & 0x70) >> 4;
							int magnitude = ((alaw & 0x0f) << 4) + (segment == 0 ? 8 : 0x108);
							// Segments 2 to 7 double the magnitude once for each segment above 1;
							// segment 3, for example, shifts it left by 2.
							magnitude = segment > 1 ? magnitude << (segment - 1) : magnitude;
							out.putShort((short) ((alaw & 0x80) != 0 ? magnitude : -magnitude));
						}
					}

					@Override
					public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
						configured[0] = format;
					}
				}));
		// Records the rate and encoding of the track the app writes to, and adds up the PCM bytes
		// written.
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
			playedRate[0] = format.getSampleRate();
			playedEncoding[0] = format.getEncoding();
			played.addAndGet(data.length);
		};
		ShadowAudioTrack.addAudioDataListener(listener);
		// The listener is registered statically on ShadowAudioTrack, so finally removes it even
		// when a wait times out.
		try {
			camera("secret").setEnableAudio(true);
			open();
			// 16000 bytes of 16-bit mono PCM at 8000 Hz are one second of sound.
			TestSupport.waitUntil("audio played", 20000, () -> played.get() >= 16000);
			// Every decoded byte must then have reached the track: played equals twice sent, with
			// nothing lost or added.
			TestSupport.waitUntil("two bytes played for each A-law byte sent", 20000, () -> played.get() == 2 * sent.get());
		} finally {
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
		// The decoder is configured for 8000 Hz mono, and the track plays 16-bit PCM at that same
		// rate.
		assertEquals(8000, configured[0].getInteger(MediaFormat.KEY_SAMPLE_RATE));
		assertEquals(1, configured[0].getInteger(MediaFormat.KEY_CHANNEL_COUNT));
		assertEquals(8000, playedRate[0]);
		assertEquals(AudioFormat.ENCODING_PCM_16BIT, playedEncoding[0]);
	}
}
