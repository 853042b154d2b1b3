/*
 * Fits a camera picture into a target area while keeping its aspect ratio, then sizes and places
 * viewer views and the camera's action buttons around the result. `resizePicture` does the
 * fitting. The `resizeAndPosition*` wrappers feed it the video or photo size from the `Camera`
 * config and write the outcome into the viewer's layout params and X/Y. The button methods then
 * read the viewer's X/Y and layout-param size back as the picture rectangle, so they must run
 * after the viewer has been resized. `calculateInSampleSize` separately picks a power-of-two
 * bitmap subsampling factor.
 */
package org.syrovan.utils;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import org.syrovan.camera.MjpegView;
import org.syrovan.camera.R;
import org.syrovan.config.Camera;
import org.syrovan.config.Config;
import org.syrovan.live.LiveView;

public class VideoUtils {
	/**
	 * Tag passed to `Logger.debug` for every message logged here.
	 */
	private static final String TAG = VideoUtils.class.getSimpleName();
	
	/**
	 * Returns a rectangle anchored at (0,0), so `right` and `bottom` are the fitted width and
	 * height. Example: target 1920x1080 with a 640x480 source gives aspect 1.333. Since 1.777 >
	 * 1.333, the pillar-box branch runs and returns right = 1440, bottom = 1080.
	 */
	public static Rect resizePicture(int targetWidth, int targetHeight, int pictureSourceWidth, int pictureSourceHeight) {
		Rect pictureDestination = new Rect();
		pictureDestination.top = 0;
		pictureDestination.left = 0;
		pictureDestination.right = targetWidth;
		pictureDestination.bottom = targetHeight;
		
		// If any of the four sizes is zero, no ratio can be formed, and the full target rectangle
		// is returned unchanged.
		if ( pictureSourceWidth != 0 && pictureSourceHeight != 0 && targetWidth != 0 && targetHeight != 0 ) {
			float aspectRatio = (float)pictureSourceWidth / (float)pictureSourceHeight;
			
			// A target that is relatively wider than the source is limited by height. Otherwise it
			// is limited by width. The float-to-int casts truncate, so the result can be one pixel
			// short.
			if ( (float)targetWidth / (float)targetHeight > aspectRatio ) {
				// Pillar box
				pictureDestination.right = (int)((float)targetHeight * aspectRatio);
				pictureDestination.bottom = targetHeight;
			}
			else {
				// Letter box
				pictureDestination.right = targetWidth;
				pictureDestination.bottom = (int)((float)targetWidth / aspectRatio);
			}
		}
		return pictureDestination;
	}
	
	/**
	 * Shared body of the public resize wrappers. `isVideo` is unboxed, so it and `alignment` must
	 * be non-null when the camera and view are present. With a null camera or view, nothing is
	 * touched and an all-zero rectangle is returned.
	 */
	private static Rect resizeAndPositionView(Camera cameraInfo, Boolean isVideo, int targetWidth,int targetHeight, View viewerView, PositionLineColumn alignment){
		Rect pictureDestination = new Rect();
		if ( cameraInfo != null && viewerView != null ) {
			
			if ( isVideo )
				pictureDestination = VideoUtils.resizePicture(targetWidth, targetHeight, cameraInfo.getVideoWidth(), cameraInfo.getVideoHeight());
			else
				pictureDestination = VideoUtils.resizePicture(targetWidth, targetHeight, cameraInfo.getPhotoWidth(), cameraInfo.getPhotoHeight());
			
			// Resize the viewer view
			viewerView.getLayoutParams().width = pictureDestination.right - pictureDestination.left;
			viewerView.getLayoutParams().height = pictureDestination.bottom - pictureDestination.top;
			
			if ( !alignment.equals(PositionLineColumn.NONE) ) {
				// Position the viewer view
				float divisor = 1f;
				if ( alignment.equals(PositionLineColumn.HORZ_CENTER) )
					divisor = 2f;
				float xOffset = (float)(targetWidth - (pictureDestination.right - pictureDestination.left)) / divisor;
				float yOffset = (float)(targetHeight - (pictureDestination.bottom - pictureDestination.top)) / divisor;
				viewerView.setX(xOffset);
				viewerView.setY(yOffset);
			}
			
			// Layout params were edited in place, so a new layout pass is requested for the new
			// size to take effect.
			viewerView.requestLayout();
		}
		return pictureDestination;
	}
	/**
	 * Gives `resizeView` the same position and size as `positionView`. It reads the layout-param
	 * width and height, so those must hold explicit pixel sizes, as the methods above set, rather
	 * than match/wrap constants. Returns an all-zero rectangle if either view is null.
	 */
	private static Rect resizeAndPositionView(View resizeView, View positionView){
		Rect pictureDestination = new Rect();
		if ( resizeView != null && positionView != null ) {
			
			pictureDestination.left = (int)positionView.getX();
			pictureDestination.top = (int)positionView.getY();
			pictureDestination.right = pictureDestination.left + positionView.getLayoutParams().width;
			pictureDestination.bottom = pictureDestination.top + positionView.getLayoutParams().height;
			
			// Resize the viewer view
			resizeView.getLayoutParams().width = pictureDestination.right - pictureDestination.left;
			resizeView.getLayoutParams().height = pictureDestination.bottom - pictureDestination.top;
			
			// Position the viewer view
			resizeView.setX(pictureDestination.left);
			resizeView.setY(pictureDestination.top);
			
			resizeView.requestLayout();
		}
		return pictureDestination;
		
	}
	
	/**
	 * After resizing, tells the MJPEG view the fitted picture size. With a null camera, the
	 * rectangle is all zero, so 0x0 is passed.
	 */
	public static void resizeAndPositionMjpegView(Camera cameraInfo, Boolean isVideo, int targetWidth,int targetHeight, MjpegView viewerView, PositionLineColumn alignment){
		Rect pictureDestination = resizeAndPositionView(cameraInfo, isVideo, targetWidth, targetHeight, viewerView, alignment);
		if ( viewerView != null ) {
			viewerView.setPictureDimension(pictureDestination.right, pictureDestination.bottom);
		}
	}
	public static void resizeAndPositionLiveView(Camera cameraInfo, Boolean isVideo, int targetWidth,int targetHeight, LiveView viewerView, PositionLineColumn alignment){
		resizeAndPositionView(cameraInfo, isVideo, targetWidth, targetHeight, viewerView, alignment);
	}
	public static void resizeAndPositionImageView(Camera cameraInfo, Boolean isVideo, int targetWidth,int targetHeight, ImageView pictureImageViewer, PositionLineColumn alignment){
		resizeAndPositionView(cameraInfo, isVideo, targetWidth, targetHeight, pictureImageViewer, alignment);
	}
	public static void resizeAndPositionVideoView(Camera cameraInfo, Boolean isVideo, int targetWidth,int targetHeight, VideoView videoViewer, PositionLineColumn alignment){
		resizeAndPositionView(cameraInfo, isVideo, targetWidth, targetHeight, videoViewer, alignment);
	}
	/**
	 * Kept for callers that size a text view from the camera picture. The overload below copies
	 * another view's box instead.
	 */
	@Deprecated
	public static void resizeAndPositionTextView(Camera cameraInfo, Boolean isVideo, int targetWidth,int targetHeight, TextView textView, PositionLineColumn alignment){
		resizeAndPositionView(cameraInfo, isVideo, targetWidth, targetHeight, textView, alignment);
	}
	public static void resizeAndPositionTextView(TextView textView, View positionView){
		resizeAndPositionView(textView, positionView);
	}
	/**
	 * Lays buttons out in a grid by margins rather than X/Y. The picture width is split into
	 * `horzActionCount - 1` gaps and the height into `vertActionCount - 1`. Both counts must be at
	 * least 2, or the integer division throws. `getWidth`/`getHeight` are 0 until the button has
	 * been laid out.
	 */
	private static void marginActionButton(Rect pictureDestination,View buttonView, int vertActionCount, int horzActionCount, PositionSquare alignment) {
		
		if ( buttonView != null ) {
			
			Rect buttonRect = new Rect();
			buttonRect.left = 0;
			buttonRect.top = 0;
			buttonRect.right = buttonView.getWidth();
			buttonRect.bottom = buttonView.getHeight();
            int buttonWidth = buttonView.getWidth();
            int buttonHeight = buttonView.getHeight();


			
			// Gap per column or row minus one button. Example: picture 1200x900, 4 columns, 3
			// rows, button 100x100 gives horzMarginLeft = 400 - 100 = 300 and vertMarginTop = 450
			// - 100 = 350.
			int horzMarginLeft = (pictureDestination.right - pictureDestination.left)/(horzActionCount -1 ) - buttonWidth;
			int vertMarginTop = (pictureDestination.bottom - pictureDestination.top)/(vertActionCount -1 ) - buttonHeight;
			
			int marginLeft = 0;
			int marginTop = 0;
			int marginRight = 0;
			int marginBottom = 0;
			
			// Margin Left
			if ( alignment.equals(PositionSquare.TOP_LEFT) || alignment.equals(PositionSquare.MIDDLE_LEFT) || alignment.equals(PositionSquare.BOTTOM_LEFT) ) {
				marginLeft = pictureDestination.left;
			}
			else if ( alignment.equals(PositionSquare.TOP_CENTER) || alignment.equals(PositionSquare.MIDDLE_CENTER) || alignment.equals(PositionSquare.BOTTOM_CENTER) ) {
				// Centre column, same example: left margin 300 - 33 = 267 and right margin 33. A
				// right-column button instead gets left margin 200.
				marginLeft = horzMarginLeft - buttonWidth/(horzActionCount -1);
				marginRight = buttonWidth/(horzActionCount -1);
			}
			if ( alignment.equals(PositionSquare.TOP_RIGHT) || alignment.equals(PositionSquare.MIDDLE_RIGHT) || alignment.equals(PositionSquare.BOTTOM_RIGHT) ) {
				marginLeft = horzMarginLeft - buttonWidth;
				marginRight = 0;
			}
			
			// Margin Top
			if ( alignment.equals(PositionSquare.TOP_LEFT) || alignment.equals(PositionSquare.TOP_CENTER) || alignment.equals(PositionSquare.TOP_RIGHT) ) {
				marginTop = pictureDestination.top;
			}
			else if ( alignment.equals(PositionSquare.MIDDLE_LEFT) || alignment.equals(PositionSquare.MIDDLE_CENTER) || alignment.equals(PositionSquare.MIDDLE_RIGHT) ) {
				// Middle row, same example: top margin 350 - 50 = 300 and bottom margin 50. A
				// bottom-row button gets top margin 250.
				marginTop = vertMarginTop - buttonHeight/(vertActionCount -1);
				marginBottom = buttonHeight/(vertActionCount -1);
			}
			if ( alignment.equals(PositionSquare.BOTTOM_LEFT) || alignment.equals(PositionSquare.BOTTOM_CENTER) || alignment.equals(PositionSquare.BOTTOM_RIGHT) ) {
				marginTop = vertMarginTop - buttonHeight;
				marginBottom = 0;
			}
			
			// No negative margins
			if ( marginLeft < 0 ) marginLeft = 0;
			if ( marginTop < 0 ) marginTop = 0;
			if ( marginRight < 0 ) marginRight = 0;
			if ( marginBottom < 0 ) marginBottom = 0;
			
			// Margins are only applied when the parent uses margin-aware layout params. Otherwise
			// the button keeps its current placement.
			if ( buttonView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams ) {
				ViewGroup.MarginLayoutParams buttonLayout = (ViewGroup.MarginLayoutParams)buttonView.getLayoutParams();
				buttonLayout.setMargins(marginLeft, marginTop, marginRight, marginBottom);
				buttonView.setLayoutParams(buttonLayout);
			}
			else if ( buttonView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams ) {
				ViewGroup.MarginLayoutParams buttonLayout = (ViewGroup.MarginLayoutParams)buttonView.getLayoutParams();
				buttonLayout.setMargins(marginLeft, marginTop, marginRight, marginBottom);
				buttonView.setLayoutParams(buttonLayout);
			}
			else if ( buttonView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams ) {
				ViewGroup.MarginLayoutParams buttonLayout = (ViewGroup.MarginLayoutParams)buttonView.getLayoutParams();
				buttonLayout.setMargins(marginLeft, marginTop, marginRight, marginBottom);
				buttonView.setLayoutParams(buttonLayout);
			}
			else if ( buttonView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams ) {
				ViewGroup.MarginLayoutParams buttonLayout = (ViewGroup.MarginLayoutParams)buttonView.getLayoutParams();
				buttonLayout.setMargins(marginLeft, marginTop, marginRight, marginBottom);
				buttonView.setLayoutParams(buttonLayout);
			}
		}
		else {
			Logger.debug(TAG, "buttonView is null");
		}
	}
	/**
	 * Builds the picture rectangle from the viewer's current X/Y and layout-param size, then
	 * margins eleven buttons in a 3-row by 4-column layout. Buttons sharing a cell, such as
	 * `focusfar` and `upward`, receive identical margins. A button id missing from the activity
	 * yields null and is only logged.
	 */
	public static void marginActionButtons(Activity activity, View viewerView) {
		
		if ( viewerView != null ) {
			Rect pictureDestination = new Rect();
			pictureDestination.left = (int)viewerView.getX();
			pictureDestination.top = (int)viewerView.getY();
			pictureDestination.right = pictureDestination.left + viewerView.getLayoutParams().width;
			pictureDestination.bottom = pictureDestination.top + viewerView.getLayoutParams().height;

			marginActionButton(pictureDestination, activity.findViewById(R.id.zoomin), 3, 4, PositionSquare.TOP_LEFT );
			marginActionButton(pictureDestination, activity.findViewById(R.id.focusfar), 3, 4, PositionSquare.TOP_CENTER);
			marginActionButton(pictureDestination, activity.findViewById(R.id.upward), 3, 4, PositionSquare.TOP_CENTER);
			marginActionButton(pictureDestination, activity.findViewById(R.id.recordButton), 3, 4, PositionSquare.TOP_RIGHT );

			marginActionButton(pictureDestination, activity.findViewById(R.id.backward), 3, 4, PositionSquare.MIDDLE_LEFT );
			marginActionButton(pictureDestination, activity.findViewById(R.id.homeward), 3, 4, PositionSquare.MIDDLE_CENTER);
			marginActionButton(pictureDestination, activity.findViewById(R.id.forward), 3, 4, PositionSquare.MIDDLE_RIGHT);

			marginActionButton(pictureDestination, activity.findViewById(R.id.zoomout), 3, 4, PositionSquare.BOTTOM_LEFT );
			marginActionButton(pictureDestination, activity.findViewById(R.id.focusnear), 3, 4, PositionSquare.BOTTOM_CENTER);
			marginActionButton(pictureDestination, activity.findViewById(R.id.downward), 3, 4, PositionSquare.BOTTOM_CENTER);
			marginActionButton(pictureDestination, activity.findViewById(R.id.power), 3, 4, PositionSquare.BOTTOM_RIGHT);
		}
	}
	/**
	 * Places a button by a horizontal and a vertical alignment, each handled in one loop pass.
	 * Horizontal values set x and vertical values set y. A value in neither group, such as `NONE`,
	 * returns at once without moving the button. If both values are from the same group, the other
	 * coordinate stays 0.
	 */
	private static void positionActionButton(Rect pictureDestination,View buttonView, PositionLineColumn alignmentHorz, PositionLineColumn alignmentVert) {
		
		if ( buttonView != null ) {
			
			Rect buttonRect = new Rect();
			buttonRect.left = 0;
			buttonRect.top = 0;
			buttonRect.right = buttonView.getWidth();
			buttonRect.bottom = buttonView.getHeight();
            int buttonWidth = buttonView.getWidth();
            float xPosition = 0;
            float yPosition = 0;

			PositionLineColumn alignment[] = {alignmentHorz, alignmentVert};
            for ( PositionLineColumn itemAlignment: alignment ) {
            	
        		// Position Left
        		if ( itemAlignment.equals(PositionLineColumn.LEFT) ) {
        			xPosition = pictureDestination.left + 0f * buttonRect.width();
        		}
        		// Position Center
        		else if ( itemAlignment.equals(PositionLineColumn.HORZ_CENTER) ) {
        			// Integer halves of the picture and button widths. For example, left 0, width
        			// 1200, button 100 gives x = 550.
        			xPosition = pictureDestination.left + (pictureDestination.right - pictureDestination.left)/2 - buttonRect.width()/2;
        		}
        		// Position Right
        		else if ( itemAlignment.equals(PositionLineColumn.RIGHT) ) {
        			xPosition = pictureDestination.right - 1f * buttonRect.width();
        		}
        		
        		// Position Top
        		else if ( itemAlignment.equals(PositionLineColumn.TOP) ) {
        			yPosition = pictureDestination.top + 0f * buttonRect.height();
        		}
        		// Position Center
        		else if ( itemAlignment.equals(PositionLineColumn.VERT_CENTER) ) {
        			yPosition = pictureDestination.top + (pictureDestination.bottom - pictureDestination.top)/2 - buttonRect.height()/2;
        		}
        		// Position Bottom
        		else if ( itemAlignment.equals(PositionLineColumn.BOTTOM) ) {
        			yPosition = pictureDestination.bottom - 1f * buttonRect.height();
        		}
        		// Any other alignment leaves the button where it is
        		else {
        			return;
        		}
            }
			
			buttonView.setX(xPosition);
			buttonView.setY(yPosition);
			
			
		}
		else {
			Logger.debug(TAG, "buttonView is null");
		}
	}
	/**
	 * Places a button by X/Y in a grid whose 1-based indices run from 1 to the count. Index 1
	 * touches the left or top edge, the last index touches the right or bottom edge, and inner
	 * indices centre the button on an evenly spaced grid line. Counts must be at least 2 for the
	 * inner case, which divides by count - 1.
	 */
	private static void positionActionButton(Rect pictureDestination,View buttonView, int vertActionCount, int horzActionCount, int vertActionIndex, int horzActionIndex) {
		
		if ( buttonView != null ) {
			
			Rect buttonRect = new Rect();
			buttonRect.left = 0;
			buttonRect.top = 0;
			buttonRect.right = buttonView.getWidth();
			buttonRect.bottom = buttonView.getHeight();
            int buttonWidth = buttonView.getWidth();
            float xPosition = 0;
            float yPosition = 0;

			// Position Left
			if ( horzActionIndex == 1 ) {
				xPosition = pictureDestination.left + 0f * buttonRect.width();
			}
			// Position Right
			else if ( horzActionIndex == horzActionCount ) {
				xPosition = pictureDestination.right - 1f * buttonRect.width();
			}
			// Position in between
			else {
				// Multiplication happens before the integer division. Example: left 0, width 1200,
				// 4 columns, index 2, button 100 gives 0 + 1200/3 - 50 = 350.
				xPosition = pictureDestination.left + (horzActionIndex-1) * (pictureDestination.right - pictureDestination.left)/(horzActionCount -1 ) - buttonRect.width()/2; 
			}
			
			// Position Top
			if ( vertActionIndex == 1 ) {
				yPosition = pictureDestination.top + 0f * buttonRect.height();
			}
			// Position Bottom
			else if ( vertActionIndex == vertActionCount ) {
				yPosition = pictureDestination.bottom - 1f * buttonRect.height();
			}
			// Position in between
			else {
				// Same rule vertically. Height 900, 3 rows, index 2, button 100 gives 450 - 50 =
				// 400.
				yPosition = pictureDestination.top + (vertActionIndex-1) * (pictureDestination.bottom - pictureDestination.top)/(vertActionCount -1) - buttonRect.height()/2; 
			}
			
			buttonView.setX(xPosition);
			buttonView.setY(yPosition);
			
			
		}
		else {
			Logger.debug(TAG, "buttonView is null");
		}
	}
	/**
	 * Absolute-position counterpart of `marginActionButtons`, using the same picture rectangle and
	 * button set. In the middle row, `homeward` sits in column 3, leaving column 2 empty. The
	 * viewer must already be sized and placed, because its X/Y and layout params are read as the
	 * picture box.
	 */
	public static void positionActionButtons(Activity activity, View viewerView) {
		
		if ( viewerView != null ) {
			Rect pictureDestination = new Rect();
			pictureDestination.left = (int)viewerView.getX();
			pictureDestination.top = (int)viewerView.getY();
			pictureDestination.right = pictureDestination.left + viewerView.getLayoutParams().width;
			pictureDestination.bottom = pictureDestination.top + viewerView.getLayoutParams().height;
			positionActionButton(pictureDestination, activity.findViewById(R.id.zoomin), 3, 4, 1, 1);
			positionActionButton(pictureDestination, activity.findViewById(R.id.focusfar), 3, 4, 1, 2);
			positionActionButton(pictureDestination, activity.findViewById(R.id.upward), 3, 4, 1, 3);
			positionActionButton(pictureDestination, activity.findViewById(R.id.recordButton), 3, 4, 1, 4);

			positionActionButton(pictureDestination, activity.findViewById(R.id.backward), 3, 4, 2, 1);
			positionActionButton(pictureDestination, activity.findViewById(R.id.homeward), 3, 4, 2, 3);
			positionActionButton(pictureDestination, activity.findViewById(R.id.forward), 3, 4, 2, 4);

			positionActionButton(pictureDestination, activity.findViewById(R.id.zoomout), 3, 4, 3, 1);
			positionActionButton(pictureDestination, activity.findViewById(R.id.focusnear), 3, 4, 3, 2);
			positionActionButton(pictureDestination, activity.findViewById(R.id.downward), 3, 4, 3, 3);
			positionActionButton(pictureDestination, activity.findViewById(R.id.power), 3, 4, 3, 4);
		}
	}
	/**
	 * `LEFT` pins the button to the viewer's top-left corner, and `RIGHT` to its bottom-right
	 * corner. Any other value leaves it in place but still requests a layout. The button's
	 * layout-param width and height must be explicit pixel sizes for the `RIGHT` subtraction to be
	 * meaningful.
	 */
	public static void positionButtonView(View buttonView, View viewerView, PositionLineColumn alignmentHorz){
		
		if ( buttonView != null && viewerView != null ) {
			
			Rect pictureDestination = new Rect();
			pictureDestination.left = (int)viewerView.getX();
			pictureDestination.top = (int)viewerView.getY();
			pictureDestination.right = pictureDestination.left + viewerView.getLayoutParams().width;
			pictureDestination.bottom = pictureDestination.top + viewerView.getLayoutParams().height;
			
			Rect buttonRect = new Rect();
			buttonRect.left = 0;
			buttonRect.top = 0;
			buttonRect.right = buttonView.getLayoutParams().width;
			buttonRect.bottom = buttonView.getLayoutParams().height;
			
			Logger.debug(TAG, "positionButtonView : " + buttonRect.right + "/" + buttonRect.bottom);
			
			if ( alignmentHorz.equals(PositionLineColumn.LEFT) ) {
				buttonView.setX(pictureDestination.left);
				buttonView.setY(pictureDestination.top);
			}
			else if ( alignmentHorz.equals(PositionLineColumn.RIGHT) ) {
				buttonView.setX(pictureDestination.right - buttonRect.width());
				buttonView.setY(pictureDestination.bottom - buttonRect.height());
			}
			
			buttonView.requestLayout();
		}
	}
	/**
	 * Before resizing, stores a photo scale of 1 in the shared `Config` instance and applies
	 * whatever scale it then reports as a uniform image matrix. Any earlier scale is therefore
	 * replaced before the view is refitted.
	 */
	public static void resizePositionAndScaleView(Camera cameraInfo, Boolean isVideo, int targetWidth,int targetHeight, ImageView viewerView, PositionLineColumn alignment){
		if ( cameraInfo != null && viewerView != null ) {
			Matrix matrix = new Matrix();
			float scale = 1f;
			Config.setInstancePhotoScale(scale);
			scale = Config.getInstancePhotoScale();
			matrix.setScale(scale, scale);
			viewerView.setImageMatrix(matrix);
			resizeAndPositionView(cameraInfo, isVideo, targetWidth, targetHeight, viewerView, alignment);
		}
	}
	/**
	 * Same fitting as `resizeAndPositionView`, but only the size changes. The view's X/Y are left
	 * as they are, and the `right`/`bottom` values are used directly because the fitted rectangle
	 * starts at (0,0).
	 */
	public static void resizeView(Camera cameraInfo, Boolean isVideo, int targetWidth,int targetHeight, View viewerView){
		if ( cameraInfo != null && viewerView != null ) {
			
			Rect pictureDestination = new Rect();
			
			if ( isVideo )
				pictureDestination = VideoUtils.resizePicture(targetWidth, targetHeight, cameraInfo.getVideoWidth(), cameraInfo.getVideoHeight());
			else
				pictureDestination = VideoUtils.resizePicture(targetWidth, targetHeight, cameraInfo.getPhotoWidth(), cameraInfo.getPhotoHeight());
			
			// Resize the viewer view
			viewerView.getLayoutParams().width = pictureDestination.right;
			viewerView.getLayoutParams().height = pictureDestination.bottom;
			viewerView.requestLayout();
		}
	}


    /**
     * Returns 1 when either screen size is not positive, or when the requested size is below the
     * screen on both axes. Otherwise it returns the largest power of two at which one scaled
     * requested dimension still meets or exceeds the screen size. The options' out sizes are
     * overwritten with the screen size, and `inJustDecodeBounds` ends false.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqHeight, int reqWidth, int screenHeight, int screenWidth) {
        int inSampleSize = 1;

        if (screenHeight > 0 && screenWidth > 0) {
            options.inJustDecodeBounds = true;
            options.outHeight = screenHeight;
            options.outWidth = screenWidth;

            // Example: requested 4000x3000 on a 1000x800 screen. Sample sizes 1, 2 and 4 still
            // meet the screen (4000/4 = 1000), and 8 does not (500 and 375). The loop exits at 8,
            // and the step back returns 4.
            if (reqHeight >= screenHeight || reqWidth >= screenWidth) {
                // Double the sample size until the scaled size fits inside the screen, then step back once
                while ((reqWidth / inSampleSize) >= screenWidth
                        || (reqHeight / inSampleSize) >= screenHeight) {
                    Logger.debug(TAG, "inSampleSize : " + inSampleSize);
                    inSampleSize *= 2;
                }
                if (inSampleSize > 1) {
                    inSampleSize /= 2;
                }
            }

            options.inJustDecodeBounds = false;
        }
        return inSampleSize;
    }

	
}
