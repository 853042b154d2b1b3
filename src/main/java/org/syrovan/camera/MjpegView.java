/*
 * Shows camera frames from an IMjpegInputStream on a SurfaceView using a worker thread, either as
 * a continuous MJPEG stream (startPlay) or a single JPEG (startShow), and can also encode frames
 * with x264 into a raw .h264 file or, through libAV, into a .mkv file. The volatile loopInThread
 * flag drives the worker loop: stopPlay clears it, joins the thread, closes the stream and then
 * stops recording. The surface callbacks set surfaceReady, which gates reading and drawing, and
 * surfaceDestroyed calls stopPlay. The encoder objects, output stream and scale are fields of the
 * view that the inner thread reads, and startPlay runs startRecording before starting the thread.
 * Where a frame is drawn depends on displayMode and on the row/column grid set through the
 * setters.
 */
package org.syrovan.camera;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.syrovan.config.Camera;
import org.syrovan.config.Config;
import org.syrovan.exception.MCHttpException;
import org.syrovan.live.LiveEncoderThread;
import org.syrovan.live.LiveRecordThread;
import org.syrovan.live.LiveUtilsLibAV;
import org.syrovan.live.LiveUtilsX264;
import org.syrovan.utils.CloseUtils;
import org.syrovan.utils.FilesUtils;
import org.syrovan.utils.Logger;
import org.syrovan.utils.MoviesUtils;
import org.syrovan.utils.PhotosUtils;
import org.syrovan.utils.SurfaceUtils;
import org.syrovan.utils.Utils;
import org.syrovan.utils.VideoUtils;

public class MjpegView extends SurfaceView implements SurfaceHolder.Callback  {

    /**
     * Display modes are compared by equality in computeDisplayRect, and any other value makes it
     * return null.
     */
    public  static final int   	SIZE_STANDARD = 1;
    public  static final int   	SIZE_BEST_FIT = 4;
    public  static final int   	SIZE_FULLSCREEN = 8;

    /**
     * Null frames are counted in run and the count is never reset, so the worker stops on the
     * eleventh null frame.
     */
    private static final int MAX_ERROR = 10 ;
    
	/**
	 * Size of the blank bitmap created when pictureBitmap is null, and of the rectangle used by
	 * displayTextOnBlack.
	 */
	public int imageWidth = 640;
	public int imageHeight = 480;
    private SurfaceHolder surfaceHolder;
    
	private String mjpegViewName = MjpegView.class.getSimpleName();
    
    private MjpegViewThread mjpegViewThread = null;
    private IMjpegInputStream mjpegInputStream = null;
    /**
     * Volatile because stopPlay writes it on the caller's thread while the worker thread reads it
     * on every pass of its loop.
     */
    private volatile boolean loopInThread = false;
    /**
     * While this is false, the worker loop reads no frames and just re-checks both flags.
     */
    private volatile boolean surfaceReady = false;
    /**
     * Grid cell used in SIZE_STANDARD mode; the counts default to 1 (the whole surface) and must
     * not be zero, because computeDisplayRect divides by them.
     */
    private int row = 0;
    private int column = 0;
    private int rowCount=1;
    private int columnCount=1;
    private int displayMode;
    /**
     * Starts as getWidth()/getHeight() in init, which are 0 before layout, and is later set from
     * surfaceChanged through setSurfaceSize.
     */
    private int displayWidth;
    private int displayHeight;
    private Bitmap pictureBitmap = null;
    private boolean active;
    private LiveUtilsX264 liveX264Object;
    private LiveUtilsLibAV liveLibAVObject;
    private LiveEncoderThread liveEncoderThread;
	private FileOutputStream recorderStream;
	/**
	 * Divisor from the camera video size to the encoded frame size; run also decodes at this
	 * reduced size while recording.
	 */
	private int recordingScale;
	private int recordingWidth;
	private String recorderFilename;
	private String libAVVideoFilename;
	private Camera camera;
    private Context savedContext;
        
    public MjpegView(Context context, AttributeSet attrs) { super(context, attrs); init(context); Logger.debug(mjpegViewName, "MjpegView Contructor 2"); }

	public MjpegView(Context context){
		super(context);
		init(context);
		Logger.debug(mjpegViewName, "MjpegView Contructor 1"); 
	}
	
	public void setRowColumn(int i,int j) {
		row=i;
		column=j;		
	}

	public void setRowColumnCount(int i,int j) {
		rowCount=i;
		columnCount=j;		
	}
	
	/**
	 * The thread created here is in picture mode; startShow and startPlay switch its mode before
	 * starting it.
	 */
	private void init(Context context){ 
		 surfaceHolder = getHolder();
		 savedContext  = context; 
         surfaceHolder.addCallback(this);
         Logger.debug(mjpegViewName, "MjpegViewThread creation");
         mjpegViewThread = new MjpegViewThread(surfaceHolder, context, false);
         setFocusable(true);
         displayMode = SIZE_STANDARD;
         displayWidth = getWidth();
         displayHeight = getHeight();
         liveX264Object = null;
         liveLibAVObject = null;
         libAVVideoFilename = null;
         recorderFilename = null;
         recorderStream = null;
         liveEncoderThread = null; 
         Logger.debug(mjpegViewName, "init Width/Height : " + displayWidth + "/" + displayHeight);
     }	
	
	/**
	 * Interrupts without joining and drops the reference, so the next start call builds a fresh
	 * thread.
	 */
	private void killThread() {
		
		if (mjpegViewThread!=null)
			mjpegViewThread.interrupt();

		mjpegViewThread = null;		
	}
	
	/**
	 * Single-picture mode: the worker reads one JPEG and then clears loopInThread. A Thread can be
	 * started only once, so starting one that already ran throws; the catch then marks the view
	 * inactive and discards the thread.
	 */
	public void startShow(IMjpegInputStream mis, Camera camera, boolean snapshot) {
		Logger.debug(mjpegViewName, "startShow");

		this.camera=camera;
		active=true;
		
		clearBackground(surfaceHolder);
		
		mjpegInputStream=mis;
		
		if (mjpegInputStream != null) {
			loopInThread = true;
			if (mjpegViewThread == null){
				Logger.debug(mjpegViewName, "MjpegViewThread creation");
				mjpegViewThread = new MjpegViewThread(surfaceHolder, savedContext, false);
			}
			try {
				mjpegViewThread.setVideoMode(false);
				mjpegViewThread.setSnapshot(snapshot);
				mjpegViewThread.setCameraName(camera.getName());
				mjpegViewThread.start();
			}catch (Exception e) {
				Logger.debug(mjpegViewName, "Exception :",e);
				active=false;
				// If an error occured -> kill the thread
				killThread();			
			}	
		}
		else  {			
			active=false;					
		}
		
	}	
	
	/**
	 * Example: a 1280x720 camera with recording width 640 gives a first scale of 2, which is then
	 * passed to VideoUtils.calculateInSampleSize to get the final scale. If x264 init fails, the
	 * method returns with liveX264Object set but no encoder thread, so run keeps its non-recording
	 * path and stopRecording still closes the encoder.
	 */
	public void startRecording() {
		int result;
		int frameRate,videoBitrate;
		
		
			liveX264Object = new LiveUtilsX264();
			recordingWidth = Config.getInstanceRecordingWidth();
			// A non-positive setting is replaced by 640 and saved back to Config.
			if (recordingWidth <=0){
				Config.setInstanceRecordingWidth(640);
				recordingWidth = Config.getInstanceRecordingWidth();
			}
			// Integer division gives 0 when the camera is narrower than the recording width, so
			// the scale is clamped to 1.
			recordingScale = camera.getVideoWidth()/recordingWidth;
			if (recordingScale<1) recordingScale=1;
			
			recordingScale = VideoUtils.calculateInSampleSize(new BitmapFactory.Options(),camera.getVideoWidth(),camera.getVideoHeight(), camera.getVideoWidth()/recordingScale, camera.getVideoHeight()/recordingScale);
			Logger.debug(mjpegViewName, "Final Scale :" + recordingScale);
			Logger.debug(mjpegViewName, "startPlay Width/Height : (" + camera.getVideoWidth() + "," + camera.getVideoHeight()+")");
			frameRate=Config.getInstanceRecordingFrameRate();
			// Bitrate is half the pixel count, e.g. 1280*720/2 = 460800.
			videoBitrate = camera.getVideoWidth()*camera.getVideoHeight()/2;
			long beginTime = System.currentTimeMillis();
			result = liveX264Object.liveX264EncInit(camera.getVideoWidth()/recordingScale,camera.getVideoHeight()/recordingScale,frameRate,videoBitrate,beginTime);
			Logger.debug(mjpegViewName, "startPlay liveX264EncInit result : "+result);
			if (result<0) return;
			// If either libAV init step fails, liveLibAVObject is set to null; with no other
			// output, no encoder thread is created.
			if (Config.getInstanceUseLibAV()) {
				liveLibAVObject = new LiveUtilsLibAV();
				libAVVideoFilename = MoviesUtils.getMovieDirectory("MCIPCameraView19")+File.separator+FilesUtils.makeFilename(camera.getName(), ".mkv");
				result = liveLibAVObject.liveLibAVInit(libAVVideoFilename,0);
				if (result<0) {
					Logger.error(mjpegViewName, "Video Initialisation failed :" + result);
					liveLibAVObject=null;
				} else  { 
					result = liveLibAVObject.liveLibAVInitVideo(videoBitrate, camera.getVideoWidth()/recordingScale, camera.getVideoHeight()/recordingScale);
					if (result<0) {
						Logger.error(mjpegViewName, "Video Initialisation failed :" + result);
						liveLibAVObject=null;
					}
				}
			}
			else {
				// Without libAV, the raw encoder output goes to a .h264 file; if the file cannot
				// be opened, both the stream and the name are cleared.
				recorderFilename = MoviesUtils.getMovieDirectory("MCIPCameraView19")+File.separator+FilesUtils.makeFilename(camera.getName(), ".h264");
				try {
					recorderStream = new FileOutputStream(new File(recorderFilename));
				} catch (FileNotFoundException e) {
					Logger.debug(mjpegViewName, "startPlay  FileNotFoundException : "+e);
					recorderStream = null;
					recorderFilename = null;
				} 			
			}
			// The encoder thread starts only when at least one output exists; run tests the same
			// fields to decide whether to submit frames.
			if (liveX264Object!=null && (liveLibAVObject!=null||recorderStream!=null)) {
				liveEncoderThread= new LiveEncoderThread(liveX264Object,liveLibAVObject,recorderStream,camera.getVideoWidth()/recordingScale,camera.getVideoHeight()/recordingScale,Config.getInstanceRecordingFrameRate());
				liveEncoderThread.start();
			}
	}
	
	/**
	 * Video mode. Recording is started before the thread runs, so the first frames already see the
	 * encoder fields. On any exception, the thread is discarded and recording is stopped again.
	 */
	public void startPlay(IMjpegInputStream mis, Camera camera) {
		Logger.debug(mjpegViewName, "startPlay");

		this.camera=camera;
		active=true;
		
		clearBackground(surfaceHolder);
		
		mjpegInputStream=mis;
		
		if (mjpegInputStream != null) {
			loopInThread = true;
			if (mjpegViewThread == null){
				Logger.debug(mjpegViewName, "MjpegViewThread creation");
				mjpegViewThread = new MjpegViewThread(surfaceHolder, savedContext,true);
			}
			try {
				mjpegViewThread.setVideoMode(true);
				mjpegViewThread.setCameraName(camera.getName());
				
				if (Config.getInstanceRecordingMode()){
					Logger.debug(mjpegViewName, "startPlay RecordingMode On : Opening file");
					startRecording();
				}
				mjpegViewThread.start();
			}catch (Exception e) {
				Logger.debug(mjpegViewName, "Exception :",e);
				active=false;
				// If an error occured -> kill the thread and stop recording
				killThread();
				if (Config.getInstanceRecordingMode())
					stopRecording(); 
			}	
		}
		else  {			
			active=false;					
		}
		
	}
	
	/**
	 * Teardown order matters: the encoder thread is told to shut down and polled every 100 ms,
	 * with no timeout, until inactive, so no frame is handed to the x264 encoder after it is
	 * closed. Only then are the outputs closed.
	 */
	public void stopRecording() {

		Logger.debug(mjpegViewName, "stopRecording");
		if (liveX264Object!=null) {
			if (liveEncoderThread!=null) {
				liveEncoderThread.setShutdown(true);
				while(liveEncoderThread.getActive()) Utils.sleep(100);
			}
			liveX264Object.liveX264EncClose();
			liveX264Object=null;
		}
		
		if (recorderStream!=null) {
			CloseUtils.close(recorderStream);
			recorderStream = null; 
		}
		
		if (liveLibAVObject!=null) {
			liveLibAVObject.liveLibAVClose();
			liveLibAVObject=null;
		}
		
		// With libAV, the .mkv file is inserted into MediaStore here; otherwise the .h264 file is
		// handed to a LiveRecordThread along with the camera name. Each file name is cleared so
		// the step runs once per recording.
		if (Config.getInstanceUseLibAV()) {
			if (libAVVideoFilename!=null) {
				// Register the recorded movie in the media gallery
				ContentValues values = new ContentValues(2);
				values.put(MediaStore.Video.Media.MIME_TYPE, "video/x-matroska");
				values.put(MediaStore.Images.Media.DATA, libAVVideoFilename);
				// Now insert it (returns an URI for the new entry)
				try {
					Uri url = savedContext.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
					Logger.debug(mjpegViewName, "gallery done : " + url);
				} catch (Exception e) {
					Logger.debug(mjpegViewName, "Exception :", e);
				}
				libAVVideoFilename = null;
			}
		} else  {			
			if (recorderFilename!=null) {
				new LiveRecordThread(savedContext,camera.getName(),null,recorderFilename).start();
				recorderFilename = null;
			}
		}
	}
	
	/**
	 * Clearing loopInThread lets run leave its loop after the current frame, and join waits for
	 * that. If join is interrupted, the reference is dropped anyway. The stream is closed after a
	 * 250 ms pause, and recording is stopped last, once the worker can no longer submit frames.
	 */
	public void stopPlay() {
		Logger.debug(mjpegViewName, "stopPlay");
		loopInThread = false;
		if (mjpegViewThread != null){
			try {					
				Logger.debug(mjpegViewName, "Waiting thread");
				mjpegViewThread.join();
				Logger.debug(mjpegViewName, "Waiting thread : End");
			} catch (InterruptedException e) {
				Logger.debug(mjpegViewName, "InterruptedException :"+e);
			}
			mjpegViewThread = null;
		}		
		Utils.sleep(250);		
		if (mjpegInputStream != null){
			try {
				mjpegInputStream.close();
			} catch (IOException e) { Logger.debug(mjpegViewName, "IOException :"+e); }
			mjpegInputStream = null;
		}
		active=false;	
		if (Config.getInstanceRecordingMode()){
			Logger.debug(mjpegViewName, "stopPlay RecordingMode On : Close file");
			stopRecording();
		}	}
	
	/**
	 * Creates a picture-mode thread if none exists, so the size is recorded; setSurfaceSize writes
	 * the view's own fields, so the size outlives the thread.
	 */
	public void surfaceChanged(SurfaceHolder holder, int f, int w, int h) {
		if (mjpegViewThread==null)
			mjpegViewThread = new MjpegViewThread(holder, savedContext, false);
		if (mjpegViewThread!=null) {
			Logger.debug(mjpegViewName, "surfaceChanged : " + w +"/" + h);
			mjpegViewThread.setSurfaceSize(w, h);
		} else {
			Logger.debug(mjpegViewName, "surfaceChanged not done: " + w +"/" + h);
		}
	}
	
	/**
	 * Readiness is cleared first so the worker stops drawing before stopPlay joins it.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {  		
		Logger.debug(mjpegViewName, "surfaceDestroyed");
		surfaceReady = false;
		stopPlay();
	}
	
	public void surfaceCreated(SurfaceHolder holder) {
		Logger.debug(mjpegViewName, "surfaceCreated");
		surfaceReady = true;
	}
	
	public void setDisplayMode(int mode) { displayMode = mode; }
	
	/**
	 * The new size takes effect only when pictureBitmap is null, for example after resetBitmap.
	 */
	public void setPictureDimension(int pictWidth, int pictHeight) {
		Logger.debug(mjpegViewName, "setPictureDimension");
		if (pictWidth != imageWidth || pictHeight != imageHeight)
			Logger.debug(mjpegViewName, "setPictureDimension changed : " + pictWidth +"/" + pictHeight);
		imageWidth = pictWidth;
		imageHeight =	pictHeight;
		
	}
	
	/**
	 * Also false once the single JPEG of startShow has been read.
	 */
	public boolean isStreaming() { return loopInThread; }
	
	public void resetBitmap()
	{
		Logger.debug(mjpegViewName, "resetBitmap");
		pictureBitmap=null;
	}
	
	private void clearBackground(SurfaceHolder holder) {
	}


	
	public String getMjpegViewName() {
		return mjpegViewName;
	}

	public void setMjpegViewName(String mjpegViewName) {
		this.mjpegViewName = mjpegViewName;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
	
	/**
	 * The thread's setSnapshot echoes its argument, so this returns true only when a thread exists
	 * and b is true.
	 */
	public boolean  setSnapshot(boolean b){
		boolean acted;
		acted=false;
		if (mjpegViewThread!=null) acted=mjpegViewThread.setSnapshot(b); 
		if (acted) Logger.debug(mjpegViewName, "setSnapshot : " + b);
		return acted;
	}

	public class MjpegViewThread extends Thread {
        private SurfaceHolder threadSurfaceHolder;
        private int frameCounter = 0; 
        private long startMillis;
        private int submittedFrames;
    	private boolean threadVideoMode; 
    	private boolean threadSnapshot;
    	private String cameraName;
   

		public MjpegViewThread(SurfaceHolder surfaceHolder, Context context, boolean videoMode) {
			threadSurfaceHolder = surfaceHolder;
			threadVideoMode = videoMode;
			threadSnapshot = false;
			cameraName="noname";
		}

		/**
		 * Synchronizes on the holder and writes the outer view's display size, which
		 * computeDisplayRect reads.
		 */
		public void setSurfaceSize(int width, int height) {			
			Logger.debug(mjpegViewName, "setSurfaceSize : " + width +"/" + height);
			synchronized(threadSurfaceHolder) {
		        displayWidth = width;
		        displayHeight = height;

			}
		}
		
		public void setVideoMode(boolean videoMode) { threadVideoMode = videoMode;  }
		
		public boolean setSnapshot(boolean b) { threadSnapshot = b; return b; }
		
		private void setCameraName(String displayedCameraName) {
			cameraName=displayedCameraName;
		}
		
		
    	/**
    	 * The returned Rect holds right/bottom coordinates, despite the local names. Example,
    	 * SIZE_STANDARD with a 1080x720 surface, a 2x2 grid, row 1 and column 0: each cell is
    	 * 540x360, giving (0,360,540,720). Example, SIZE_BEST_FIT with a 640x480 bitmap (ratio
    	 * 1.333) on 1080x720: the height 810 exceeds 720, so the size becomes 960x720, centred as
    	 * (60,0,1020,720).
    	 */
    	private Rect computeDisplayRect(int bitmapWidth, int bitmapHeight) {
    		float bitmapRatio;
    		int displayRectWidth;
    		int displayRectHeight;
    		int left, top;
    		bitmapRatio = (float) bitmapWidth / bitmapHeight;
    		if (displayMode == SIZE_STANDARD) {
                int pieceWidth = (displayWidth/columnCount);
                int pieceHeight = (displayHeight/rowCount);
                left = (pieceWidth*column);
                top = (pieceHeight*row);
                displayRectHeight = top + pieceHeight;
                displayRectWidth  = left + pieceWidth;
                Logger.debug(mjpegViewName, "Row / Column : " + row + "/" + column);
                Logger.debug(mjpegViewName, "displayRect : " +top+" , "+displayRectHeight+"/"+left+" , "+displayRectWidth);
    		} else if (displayMode == SIZE_BEST_FIT) {
    			displayRectWidth = displayWidth;
    			displayRectHeight = (int) (displayWidth/bitmapRatio);
    			if (displayRectHeight > displayHeight) { 
    				displayRectHeight = displayHeight;
    				displayRectWidth = (int) (displayHeight * bitmapRatio);
    			}
                left = displayWidth/2 - displayRectWidth/2;
                top = displayHeight/2 - displayRectHeight/2;
                displayRectHeight = top + displayRectHeight;
                displayRectWidth  = left + displayRectWidth;                 
    		} else if (displayMode == SIZE_FULLSCREEN) {
                left = 0;
                top = 0;
                displayRectHeight = displayHeight;
                displayRectWidth  = displayWidth;                 
    		} else {
    			return null;
    		} 
    		return new Rect(left, top, displayRectWidth, displayRectHeight);	
    	}
		
    	/**
    	 * The field is cleared only when close succeeds.
    	 */
    	private void closeStream() {
    		if (mjpegInputStream != null){					
				try {					
					mjpegInputStream.close();
					mjpegInputStream = null;
				} catch (IOException e1) { Logger.debug(mjpegViewName, "IOException :"+e1); }
				
			}    		
    	}
    	
		/**
		 * Reads, optionally encodes and draws frames until loopInThread is false; any exception
		 * ends the loop and closes the stream.
		 */
		public void run() {
			Bitmap encodeBitmap;
			int error=0;
			BitmapFactory.Options options;
			
			Logger.debug(mjpegViewName, "run()");
    		startMillis = System.currentTimeMillis();
    		submittedFrames = 0;
    		Rect displayRect;
			
		    PorterDuff.Mode mode = PorterDuff.Mode.DST_OVER;		    
		    PorterDuffXfermode porterDuffXfermode = new PorterDuffXfermode(mode);
		    
		    Paint paint = new Paint();
			// Per-second frame caps, e.g. frame rate 15 with 5 buffers gives 19 for encoding and
			// 20 for display.
			int maxFramesAllowed=Config.getInstanceRecordingFrameRate() + Config.getInstanceRecordingBuffers() -1;
			int maxFramesAllowedUseLibAV=Config.getInstanceRecordingFrameRate() + Config.getInstanceRecordingBuffers();

			clearBackground(threadSurfaceHolder);
			while (loopInThread) {
				if (surfaceReady) {
					try {
						// A blank bitmap for the first pass; the decoded frame replaces it.
						if (pictureBitmap == null) {
							pictureBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
							Logger.debug(mjpegViewName, "Create Bitmap : " + imageWidth +"/" + imageHeight);
						}
						if (threadVideoMode) {
							if (liveX264Object!=null && (recorderStream!=null||liveLibAVObject!=null) && liveEncoderThread!=null) { 
								options = new BitmapFactory.Options();
								// While recording, the frame is decoded at the recording scale
								pictureBitmap = mjpegInputStream.readMjpegFrame(options,camera.getVideoWidth(),camera.getVideoHeight(),camera.getVideoWidth()/recordingScale,camera.getVideoHeight()/recordingScale);
							}
							else
								pictureBitmap = mjpegInputStream.readMjpegFrame();
						}
						else {
							Logger.debug(mjpegViewName, "Read JPEG");
							pictureBitmap = mjpegInputStream.readJpegFrame();
							loopInThread=false;
						}
						
						// After more than MAX_ERROR null frames, the method returns here and skips
						// the closeStream at the end of run, so the stream is left for stopPlay to
						// close.
						if (pictureBitmap==null) {
							Logger.debug(mjpegViewName, "pictureBitmap is null");
							error=error+1;
							if (error>MAX_ERROR) {
								loopInThread = false;
								return;
							}
						}
						else {
							int recordingFrameRate=-1;
							encodeBitmap=null;
							if (threadVideoMode && liveX264Object!=null && (recorderStream!=null||liveLibAVObject!=null) && liveEncoderThread!=null) { 
								long elapsed = System.currentTimeMillis() - startMillis;
								// With 0 ms elapsed, nothing is submitted. Example: with a cap of
								// 19, after 2000 ms a frame is encoded only while submittedFrames
								// <= 38.
								if (elapsed!=0) {
									// Without libAV, frames above the allowed rate are not encoded
									if (Config.getInstanceUseLibAV() || (submittedFrames<=maxFramesAllowed*elapsed/1000)){
											encodeBitmap = SurfaceUtils.drawDateAndTimeInBitmap(pictureBitmap,recordingScale);
							    			// The buffer is sized rowBytes*height, so the whole
							    			// pixel block of the stamped bitmap is copied as raw
							    			// bytes for the encoder thread.
							    			ByteBuffer encodeBuffer = ByteBuffer.allocate(encodeBitmap.getRowBytes()*encodeBitmap.getHeight());
											encodeBitmap.copyPixelsToBuffer(encodeBuffer);
											liveEncoderThread.putVideoFrame(encodeBuffer.array());											
											submittedFrames = submittedFrames + 1;
									}
									// Without libAV, frames above the allowed rate are not displayed
									if (!Config.getInstanceUseLibAV() && (frameCounter>maxFramesAllowedUseLibAV*elapsed/1000)) {
										continue;
									}
								}
								else Logger.trace(mjpegViewName, "Frame not Submitted");
								// Shown by the overlay; it stays -1 when not recording.
								recordingFrameRate = liveX264Object.liveX264GetRecordingFrameRate();
							}
							
							displayRect=computeDisplayRect(pictureBitmap.getWidth(),pictureBitmap.getHeight());
							frameCounter++;
							SurfaceUtils.displayBitmapAndTime(threadSurfaceHolder,displayRect,pictureBitmap,frameCounter,recordingFrameRate,startMillis,threadVideoMode,false);

							// The picture is saved from the frame just drawn, and the flag is
							// cleared so each request saves one picture.
							if (threadSnapshot){ 
								Logger.debug(mjpegViewName, "PhotosUtils.savePicture");
								PhotosUtils.savePicture(savedContext,cameraName,pictureBitmap);
								threadSnapshot = false;
							}
						}
					
					} catch (MCHttpException e) { 
						Logger.debug(mjpegViewName, "MCHttpException :"+e);
						loopInThread = false;
						// If an error occured -> exit now
						closeStream();
					}catch (Exception e) {
						Logger.debug(mjpegViewName, "Exception :",e);						
						loopInThread = false;
						// If an error occured -> exit now
						closeStream();						
					}
				}
			}
			Logger.debug(mjpegViewName, "End Of Thread");			
			closeStream();
		}
	}

	/**
	 * Runs on the caller's thread and sizes the rectangle from the image dimensions, not the
	 * surface.
	 */
	public void displayTextOnBlack(String textLabel) {
		Rect displayRect;
		
		displayRect = new Rect(0,0,imageWidth,imageHeight);
		SurfaceUtils.displayText(surfaceHolder,displayRect,textLabel,false,true);
		
	}

}
