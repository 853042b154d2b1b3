/*
 * Receives a stream's video description, primes a native H.264 decoder with the SPS and PPS
 * headers carried in its codec-specific data, and then runs two loops. An OpenH264Thread pulls
 * frames, records and decodes them. This class's own run loop fetches the decoded pictures, turns
 * them into bitmaps and draws them on the surface. Recording goes either through the LibAV object
 * or to a raw .h264 file, chosen by configuration. Both the recorder and the loops are set up only
 * in videoInfo. Playback ends through stopPlay or when no picture arrives for longer than the
 * configured number of seconds.
 */
package org.syrovan.live;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.YuvImage;
import android.util.Base64;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.IntBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.syrovan.config.Config;
import org.syrovan.utils.FilesUtils;
import org.syrovan.utils.Logger;
import org.syrovan.utils.MoviesUtils;
import org.syrovan.utils.PhotosUtils;
import org.syrovan.utils.SurfaceUtils;
import org.syrovan.utils.Utils;

@SuppressWarnings ("deprecation")
public class OpenH264Codec extends Thread implements ILiveCallbackVideoInfo, ILiveCodecVideo, ILiveCallbackVideo {
	private LiveUtilsH264 liveRtspObject = null;
	private LiveUtilsLibAV liveLibAVObject = null;
	private OpenH264Thread openH264Thread = null;
	private Surface surface = null;
	private int videoWidth;
	private int videoHeight;
	private int viewWidth;
	private int viewHeight;
	private boolean snapshot;
	private Context savedContext = null;
	private String cameraName = null;
	private LiveScript liveScript = null;
	// Volatile so the render loop sees a false written by stopPlay on another thread; it is set
	// true only in videoInfo, just before the threads start.
	private volatile Boolean active;
	// Empty arrays until videoInfo decodes them from the codec-specific data; each videoInfo call
	// resets both before decoding.
	private byte[] headerSPS;
	private byte[] headerPPS;
	// Time of the last picture taken from the RTSP object; the render loop measures silence from
	// it.
	private long lastActiveTime;

	// Statistics
	private int frameCounter;
	// Base for the frames-per-second figure; videoInfo resets it when playback starts, so the time
	// spent between construction and playback is not counted.
	private long startMillis;

	// Video Recording
	private String recorderFilename;
	// Read only inside videoInfo, so it must be set before that callback arrives to have any
	// effect.
	private boolean recordingMode;
	private LiveRecorderStream liveRecorderStream = null;
	
	// -------------------------------------------------------------------------------------------------
	// Constants
	// -------------------------------------------------------------------------------------------------
	private static final int PICTURES_CAPACITY = 10;
	private static final int PICTURE_TIMEOUT = 50;
	private static final String TAG = OpenH264Codec.class.getSimpleName();
	
	// Enables the LiveScript conversion, but the render loop only reaches it for raw YUV pictures,
	// that is when OpenH264Thread.CONVERT_TO_BITMAP is false.
	private static final Boolean USE_RENDER_SCRIPT = true;

	// -------------------------------------------------------------------------------------------------
	// Constructor
	// -------------------------------------------------------------------------------------------------
	public OpenH264Codec (Context context, LiveUtilsH264 liveRtspObject, LiveUtilsLibAV liveLibAVObject, Surface surface, String cameraName, int xSize, int ySize, int viewWidth, int viewHeight) {
		Logger.debug(TAG, "OpenH264Codec V-W : " + xSize + "/" + ySize + " - " + viewWidth + "/" + viewHeight);

		this.openH264Thread = null;
		
		this.liveRtspObject = liveRtspObject;
		this.liveLibAVObject = liveLibAVObject;
		this.surface = surface;
		this.videoWidth = xSize;
		this.videoHeight = ySize;
		this.savedContext = context;
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		this.snapshot = false;
		this.cameraName = cameraName;
		this.liveScript = null;
		this.headerSPS = new byte [0];
		this.headerPPS = new byte [0];
		
		this.frameCounter = 0;
		this.startMillis = System.currentTimeMillis();

		this.recorderFilename = null;
		this.recordingMode = false;

		this.liveRecorderStream = null;
		
		/* Initialize RenderScript */
		if (USE_RENDER_SCRIPT) {
			// LiveScript is sized to the video dimensions given here; setVideoDimension does not
			// rebuild it.
			this.liveScript = new LiveScript(context, xSize, ySize);
		}
	
		/* Register for the video info callback */
		liveRtspObject.registerVideoInfoCallback(this);
	}

	// -------------------------------------------------------------------------------------------------
	// Send Header
	// -------------------------------------------------------------------------------------------------
	private void sendHeader (byte [] header) {
		// The header gets the same Utils.addPrefix framing as the frames. It is fed to the decoder
		// and, if a raw recording stream is open, written to it so the file starts with the
		// parameter sets.
		byte [] phSPS = Utils.addPrefix(header);
		this.liveRtspObject.liveOpenH264Decode(phSPS);
		if (this.liveRecorderStream != null) {
			// A failed header write is only logged; decoding continues and later frames are still
			// written.
			try { this.liveRecorderStream.write(phSPS); } catch(Exception e) { Logger.debug(TAG, "Header not recorded : " + e); }
		}
	}

	// -------------------------------------------------------------------------------------------------
	// Video info callback
	// -------------------------------------------------------------------------------------------------
	@Override
	public void videoInfo(String codecName, int payload, int width, int height, int frequency, int profileLevelId, String codecSpecificData) {
		Logger.debug(TAG, "videoInfo");
		// The decoder is initialised before the headers are fed to it further down.
		this.liveRtspObject.liveOpenH264DecInit();
		if (Config.getInstanceUseLibAV()) {
			// LibAV is set up only when recording was requested. A negative result drops the
			// object, so the decoding thread built below from this field receives null and writes
			// no video.
			if (this.recordingMode && (this.liveLibAVObject != null)) {
				Logger.debug(TAG, "liveLibAVInitVideo :" + frequency + " / " + this.videoWidth + " / " + this.videoHeight);
				int rc = this.liveLibAVObject.liveLibAVInitVideo(frequency, this.videoWidth, this.videoHeight);
				if (rc < 0) {
					Logger.error(TAG, "Video Initialisation failed :" + rc);
					this.liveLibAVObject = null; // Forget it
				}
			}
		} else {
			// The raw stream is reset on every call and opened only in recording mode, under the
			// movie directory with a name built from the camera name and the .h264 suffix.
			this.liveRecorderStream = null;
			if (this.recordingMode) {
				String movieDirectory = MoviesUtils.getMovieDirectory("MCIPCameraView19").getPath();
				this.recorderFilename = movieDirectory + File.separator + FilesUtils.makeFilename(this.cameraName, ".h264");
				File file = new File(this.recorderFilename);
				try {
					this.liveRecorderStream = new LiveRecorderStream(file);
				} catch (FileNotFoundException fne) {
					Logger.debug(TAG, "FileNotFoundException : " + fne);
					// Clearing the name makes getRecorderFilename report that no file exists; the
					// stream stays null, so nothing is recorded.
					this.recorderFilename = null;
				}
			} 
		}
		
		// The data is expected as two comma-separated Base64 parts, SPS then PPS. For example,
		// "A,B" splits into two parts. Any other count leaves both headers empty and sends nothing
		// to the decoder.
		String splitCodecSpecificData[] = codecSpecificData.split(",");
		
		this.headerSPS = new byte [0];
		this.headerPPS = new byte [0];
		if (splitCodecSpecificData.length == 2) {
			Logger.debug(TAG, "videoInfo : '" + splitCodecSpecificData[0] + "' -'" + splitCodecSpecificData[1] + "'");
			this.headerSPS = Base64.decode(splitCodecSpecificData[0], Base64.DEFAULT);
			this.headerPPS = Base64.decode(splitCodecSpecificData[1], Base64.DEFAULT);

			sendHeader(this.headerSPS);
			sendHeader(this.headerPPS);
		}
		
		// The flag is raised before the render loop starts so that its do-while does not end after
		// a single pass.
		this.active = true;
		this.lastActiveTime = System.currentTimeMillis();
		
		/* Start decoding Thread */
		this.openH264Thread = new OpenH264Thread(this.liveRtspObject, this.liveLibAVObject, this.videoWidth, this.videoHeight, this.viewWidth, this.viewHeight, this.liveRecorderStream);
		// Started after the headers were sent, so the first frames are decoded with the SPS and
		// PPS already known.
		this.openH264Thread.start( );

		this.startMillis = System.currentTimeMillis();
		Logger.debug(TAG, "videoInfo : Start Thread");
		// Thread.start throws IllegalThreadStateException when called twice, so videoInfo can only
		// complete once per instance.
		this.start( );
		Logger.debug(TAG, "videoInfo : Thread Started");
	}

	// -------------------------------------------------------------------------------------------------
	// stopPlay
	// -------------------------------------------------------------------------------------------------
	@Override
	public void stopPlay() {
		// Clearing the flag first lets the render loop end at its next check.
		this.active = false;

		if (this.openH264Thread != null) {
			// This stops the decoding thread and closes its recorder or LibAV output.
			this.openH264Thread.stopPlay();
		}

		// Nothing joins the two threads. This fixed pause is the only wait before the native
		// decoder is closed beneath them.
		Utils.sleep(250);
		liveRtspObject.liveOpenH264DecClose();
		
		// The field is nulled after destroy so that a late render pass falls back to the JPEG
		// conversion rather than using the destroyed object.
		if (this.liveScript != null) {
			this.liveScript.destroy();
			this.liveScript = null;
		}
	}
	
	// -------------------------------------------------------------------------------------------------
	// ------------------------------------ Utilities ---------------------------------------------------
	// -------------------------------------------------------------------------------------------------
	public void displayDateAndFrame (Canvas canvas, Rect rect) {
		// The overlay text is "HH:mm:ss/NN", where NN is the average frame rate since startMillis.
		Date currentDate = new Date();
		@SuppressLint ("SimpleDateFormat") SimpleDateFormat sf = new SimpleDateFormat("HH:mm:ss");
		String textToDisplay = sf.format(currentDate);

		long currentDelayMillis = System.currentTimeMillis() - this.startMillis;
		long framesPerSecond = 0;
		// A rate is computed only after more than one second. Integer division truncates both
		// steps: 2500 ms gives 2 s, and 55 frames over 2 s gives 27.
		if (currentDelayMillis > 1000) {
			long currentDelaySeconds = (System.currentTimeMillis() - this.startMillis) / 1000;
			if (currentDelaySeconds > 0 ) {
				framesPerSecond = this.frameCounter / currentDelaySeconds;
			}
		}
		// %02d pads to two digits, so a rate of 7 appears as "/07".
		textToDisplay = textToDisplay + String.format("/%02d", framesPerSecond);

		Paint paint = new Paint ();
		
		// Calculate size/locations
		float textSize = Config.getInstanceTextSize(); 
		paint.setTextSize(textSize);
		paint.setTypeface(Typeface.MONOSPACE);
		paint.setTextAlign(Paint.Align.LEFT);

		Rect textBound = new Rect ();
		paint.getTextBounds(textToDisplay, 0, textToDisplay.length(), textBound);

		// Centres the text horizontally with integer halves, e.g. a rect from 0 to 640 and text
		// 101 wide give 0 + 320 - 50 = 270.
		float x = rect.left + ((rect.right - rect.left) / 2) - ((textBound.right - textBound.left) / 2);
		// The baseline is placed one text size below the top of the rect, so the text sits inside
		// it.
		float y = rect.top + textSize;

		// Draw text in shadow
		paint.setColor(Color.WHITE);
		float shadowRadius = textSize / 2;
		float shadowDx = -textSize / 6;
		float shadowDy = -textSize / 6;
		// The shadow blur is half the text size, offset up and left by a sixth of it; a size of 30
		// gives radius 15 and offsets of -5.
		paint.setShadowLayer(shadowRadius, shadowDx, shadowDy, Color.BLACK);
		
		canvas.drawText(textToDisplay, x, y, paint);
	}
	
	@Deprecated
	public void displayTextNotUsed (Canvas canvas, Rect rect, String textToDisplay) {
		// Uses the same layout and shadow as displayDateAndFrame, but draws the caller's text.
		Paint paint = new Paint ();
		
		// Calculate size/locations
		float textSize = Config.getInstanceTextSize(); 
		paint.setTextSize(textSize);
		paint.setTypeface(Typeface.MONOSPACE);
		paint.setTextAlign(Paint.Align.LEFT);

		Rect textBound = new Rect ();
		paint.getTextBounds(textToDisplay, 0, textToDisplay.length(), textBound);

		float x = rect.left + ((rect.right - rect.left) / 2) - ((textBound.right - textBound.left) / 2);
		float y = rect.top + textSize;

		// Draw text in shadow
		paint.setColor(Color.WHITE);
		float shadowRadius = textSize / 2;
		float shadowDx = -textSize / 6;
		float shadowDy = -textSize / 6;
		paint.setShadowLayer(shadowRadius, shadowDx, shadowDy, Color.BLACK);
		
		canvas.drawText(textToDisplay, x, y, paint);
	}
	
	// -------------------------------------------------------------------------------------------------
	// Main Thread
	// -------------------------------------------------------------------------------------------------
	public void run () {
		Logger.debug(TAG, "Internal Thread Start");
		Bitmap bitmap = null;
		// The silence timer starts from now, so the first timeout counts from the loop start and
		// not from construction.
		this.lastActiveTime = System.currentTimeMillis();
	    do {
			// A null result means no decoded picture is ready; the loop then checks how long it
			// has gone without one.
			OpenH264Picture currentPicture = this.liveRtspObject.retrievePicture();
			if (currentPicture != null) {
				this.lastActiveTime = System.currentTimeMillis();
				/* Format received */
				if (OpenH264Thread.CONVERT_TO_BITMAP == true) {
					// The picture holds ARGB ints copied straight into the bitmap, so the buffer
					// must hold at least videoWidth times videoHeight pixels.
					int [] intBuffer = currentPicture.getIntBuffer();
					bitmap = Bitmap.createBitmap(this.videoWidth, this.videoHeight, Bitmap.Config.ARGB_8888);
					bitmap.copyPixelsFromBuffer(IntBuffer.wrap(intBuffer));
				} else {
					byte [] rawPicture = currentPicture.getByteBuffer();
					// Render using LiveScript
					if ((USE_RENDER_SCRIPT == true) && (this.liveScript != null)) { // YUV frame received directly from library
						bitmap = this.liveScript.renderVideo(rawPicture);
					} else {
						// Default YUV to RGB conversion
						YuvImage yuv_image = new YuvImage (rawPicture, ImageFormat.NV21, this.videoWidth, this.videoHeight, null);
				        ByteArrayOutputStream stream = new ByteArrayOutputStream ();
				        Rect imageRect = new Rect (0, 0, this.videoWidth, this.videoHeight);
				        yuv_image.compressToJpeg (imageRect, 100, stream);
				        byte[] jpegData = stream.toByteArray( );
				        bitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);
			        }
				}
				
				try {
					// The counter is raised before drawing, so a frame whose drawing fails still
					// counts toward the rate.
					this.frameCounter ++;
					Rect dst = new Rect (0, 0, this.viewWidth, this.viewHeight);
					// Drawing errors are only logged, which keeps the loop running when the
					// surface is unavailable.
					SurfaceUtils.displayBitmapAndTime(this.surface, dst, bitmap, this.frameCounter, this.startMillis, true, false);
				} catch (Exception e) {
					Logger.debug(TAG, "Internal Thread : " + e);
				}

				// The snapshot uses the bitmap just shown; clearing the flag means one request
				// saves exactly one picture.
				if (this.snapshot == true) {
					Logger.debug(TAG, "PhotosUtils.savePicture");
					PhotosUtils.savePicture(this.savedContext, this.cameraName, bitmap);
					this.snapshot = false;
				}
	        } else {
	        	// Whole seconds since the last picture, truncated. For example, 10.9 s gives 10,
	        	// and the loop stops only when this is strictly greater than the configured
	        	// maximum.
	        	long nothingDelta = (System.currentTimeMillis() - this.lastActiveTime) / 1000;
	    		if (nothingDelta > Config.getInstanceRtspNothingMaxSeconds()) {
	    			String textToDisplay = "Nothing received - Consider changing TCP/UDP Mode :" + nothingDelta + "s";
					Rect dst = new Rect (0, 0, this.viewWidth, this.viewHeight);
					SurfaceUtils.displayText(this.surface, dst, textToDisplay, false, false);
	    			Logger.debug(TAG, textToDisplay);
	        		// This ends only the render loop; the decoding thread applies its own timeout
	        		// and is not stopped here.
	        		this.active = false;
	    		}
	        }
	    } while (this.active == true);
		Logger.debug(TAG, "Internal Thread End");
	}
	
	// -------------------------------------------------------------------------------------------------
	// ----------------------------------- Callbacks ----------------------------------------------------
	// -------------------------------------------------------------------------------------------------
	@Override
	public void setViewDimension(int viewWidth, int viewHeight) {
		// The view size is read for each frame's destination rect, so a change applies from the
		// next picture.
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
	}

	@Override
	public void setVideoDimension(int videoWidth, int videoHeight) {
		// The render loop sizes new bitmaps from these values, while the decoding thread and
		// LiveScript keep the dimensions they were built with.
		this.videoWidth = videoWidth;
		this.videoHeight = videoHeight;
	}

	@Override
	public boolean setSnapshot(boolean mode) {
		Logger.debug(TAG, "setSnapshot : " + mode);
		// The render loop reads this flag on the next picture and clears it after saving; the
		// return value is just the mode passed in.
		this.snapshot = mode;
		return mode;
	}

	@Override
	public void setCameraName(String cameraName) {
		Logger.debug(TAG, "setCameraName : " + cameraName);
		this.cameraName = cameraName;
	}

	@Override
	public void setRecordingMode(boolean mode) {
		// This is only consulted when videoInfo runs, so changing it later does not start or stop
		// a recording.
		this.recordingMode = mode; 
	}
	
	// -------------------------------------------------------------------------------------------------
	// getRecorderFilename
	// -------------------------------------------------------------------------------------------------
	@Override
	public String getRecorderFilename () {
		// Null until videoInfo opens a raw .h264 file, and null if opening failed; the LibAV path
		// never sets it.
		return this.recorderFilename;
	}

}
