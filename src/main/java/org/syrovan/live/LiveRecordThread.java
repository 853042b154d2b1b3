/*
 * Muxes a raw H.264 stream, plus an optional AAC stream, into an MP4 file with mp4parser on a
 * background thread, then registers the result in the MediaStore video collection. Only a video
 * file ending in .h264 starts this; an audio file is used only if it ends in .aac and parses. The
 * source files are deleted only after the MP4 has been written, so a failed mux leaves the inputs
 * in place.
 */
package org.syrovan.live;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.syrovan.utils.CloseUtils;
import org.syrovan.utils.FilesUtils;
import org.syrovan.utils.Logger;
import org.syrovan.utils.MoviesUtils;
import org.mp4parser.Container;
import org.mp4parser.muxer.FileDataSourceImpl;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.tracks.AACTrackImpl;
import org.mp4parser.muxer.tracks.h264.H264TrackImpl;

public class LiveRecordThread extends Thread{

	private static final String TAG = LiveRecordThread.class.getSimpleName();

    private Context savedContext;
	private String cameraName;
	private String audioFilename;
	private String videoFilename;

    public LiveRecordThread(Context context, String cameraName, String audioFilename, String videoFilename) {
        this.savedContext = context;
    	this.cameraName = cameraName;
        this.audioFilename = audioFilename;
        this.videoFilename = videoFilename;
    }

    @Override
    public void run() {
		H264TrackImpl h264Track = null;
		AACTrackImpl aacTrack = null;
		FileOutputStream fos = null;
		boolean muxed = false;
		Uri uri;
		
        if (audioFilename != null)
            Logger.debug(TAG, "audioFilename : " + audioFilename);
        else
            Logger.debug(TAG, "audioFilename : null");
		
        if (videoFilename != null)
            Logger.debug(TAG, "videoFilename : " + videoFilename);
        else
            Logger.debug(TAG, "videoFilename : null");

		if (videoFilename != null && videoFilename.endsWith(".h264")) {
	        Logger.debug(TAG, "muxing : " + videoFilename);
			try {
				h264Track = new H264TrackImpl(new FileDataSourceImpl(videoFilename));
				// An unreadable audio track is logged and dropped, and the movie is built with
				// video only.
				if (audioFilename != null && audioFilename.endsWith(".aac")) {
					try {
						aacTrack = new AACTrackImpl(new FileDataSourceImpl(audioFilename));
					} catch(Exception ex) {
						Logger.debug(TAG, "Discard Audio Treack : ", ex);
						aacTrack = null;
					}
				}
				
				Movie m = new Movie();
				m.addTrack(h264Track);
				if (aacTrack != null)
					m.addTrack(aacTrack);
				
				// Output goes into the movie directory, under a name built by
				// FilesUtils.makeFilename from cameraName with the .mp4 extension.
				String filename = MoviesUtils.getMovieDirectory("MCIPCameraView19").getPath();
				filename += File.separator + FilesUtils.makeFilename(cameraName, ".mp4");
				Container mp4file = new DefaultMp4Builder().build(m);
				fos = new FileOutputStream(new File(filename));
				// writeContainer writes the built MP4 boxes through the file channel.
				mp4file.writeContainer(fos.getChannel());
				fos.close();
				// Set right after the file is closed and before the gallery insert, so a
				// MediaStore failure still leads to the inputs being deleted.
				muxed = true;
				Logger.debug(TAG, "muxing done : " + filename);
				
				ContentValues values = new ContentValues(2);
				values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4v-es");
				values.put(MediaStore.Video.Media.DATA, filename);
				// DATA holds the absolute file path. If insert returns null, uri.toString below
				// throws, and the catch logs it.
				uri = savedContext.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
				Logger.debug(TAG, "gallery done : " + uri.toString());
			} catch (Exception ex) {
				Logger.debug(TAG, "Exception : ", ex);
			} finally {
				// Releases fos on paths where an exception skipped the close above; both tracks
				// are closed here on every path.
				CloseUtils.close(fos);
				try {
					if (h264Track != null)
						h264Track.close();
					if (aacTrack != null)
						aacTrack.close();
				} catch (IOException ex) {
					Logger.debug(TAG, "Exception : ", ex);
				}
			}
		}

        // Inputs are removed only after a successful mux, and a failed delete is ignored.
        if (audioFilename != null && muxed) {
            File f = new File(audioFilename);
            if (f.delete())
                Logger.debug(TAG, "audioFilename : " + audioFilename + " deleted");
        }
		if (videoFilename != null && muxed) {
			File f = new File(videoFilename);
			if (f.delete())
				Logger.debug(TAG, "videoFilename : " + videoFilename + " deleted");
		}
	}

}
