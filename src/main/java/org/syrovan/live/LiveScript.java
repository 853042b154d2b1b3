/*
 * Turns YUV frames of a fixed width and height, set at construction, into ARGB_8888 Bitmaps.
 * renderPicture picks a path by format code: codes 19 and 21 use CPU converters in LiveUtils that
 * fill the shared rgbBuffer, and any other code goes through the RenderScript YUV-to-RGB
 * intrinsic. renderVideo always uses the intrinsic. Both share the RenderScript context made in
 * the constructor, which destroy releases once rendering is done. The deprecated static helpers
 * are stand-alone per-pixel converters that write into a caller-supplied int array.
 */
package org.syrovan.live;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;

import java.nio.IntBuffer;

import org.syrovan.utils.Logger;

@SuppressWarnings("unused")
public class LiveScript {
	private static final String TAG = LiveScript.class.getSimpleName();

	private int videoWidth;
	private int videoHeight;
	private int[] rgbBuffer;
    private RenderScript renderScript;
	private ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic;
	private Type.Builder yuvType;
	private Type.Builder rgbaType;
	private Allocation allocationIn;
	private Allocation allocationOut;

	public LiveScript(Context context, int width, int height) {
		Logger.debug(TAG, "LiveScript : " + width + "/" + height);
		videoWidth = width;
		videoHeight = height;
		// One int per pixel; every 19/21 call to renderPicture reuses it, so incoming frames must
		// match the width and height given here.
		rgbBuffer = new int[videoWidth * videoHeight];
		// Every intrinsic and allocation below is built from this one context.
		renderScript = RenderScript.create(context);
	}

	@Deprecated
    public static void YUV420sp_ARGB8888(byte[] yuv420sp, int width, int height, int[] argb) {
        int size = width * height;

        int Y1, Y2, Y3, Y4, Cb, Cr, i = 0;
        // each step converts a 2x2 block of pixels sharing one Cb/Cr pair
        for (int j = 0; j < size; j += 2) {
        	Y1 = yuv420sp[j] & 0xff;
        	Y2 = yuv420sp[j + 1] & 0xff;
        	Y3 = yuv420sp[j + width] & 0xff;
        	Y4 = yuv420sp[j + width + 1] & 0xff;
        	// Planar layout: size luma bytes, then a Cb plane of size/4, then a Cr plane of
        	// size/4; i advances once per 2x2 block.
        	Cb = (yuv420sp[size + i] & 0xff) - 128;
        	Cr = (yuv420sp[size + i + (size / 4)] & 0xff) - 128;
        	// Arguments go in as (Y, Cr, Cb) to match the (y, v, u) parameters.
        	argb[j] = convertYUVtoARGB(Y1, Cr, Cb);
        	argb[j + 1] = convertYUVtoARGB(Y2, Cr, Cb);
        	argb[j + width] = convertYUVtoARGB(Y3, Cr, Cb);
        	argb[j + width + 1] = convertYUVtoARGB(Y4, Cr, Cb);
        	// end of a line: skip the next one, already converted
        	if ((j != 0) && ((j + 2) % width) == 0) {
        		j = j + width;
        	}
        	i++;
        }
    }

	@Deprecated
    public static void YUVNV21ToARGB(int[] output, byte[] inData, int width, int height)
    {
        int size = width * height;
        int index = 0;

        int yy, col1, col2, uvOffset;
        int r, g, b;
        float luma;

        // each y value corresponds to one pixel
        // v/u correspond to a 2x2 square
        for (int y = 0; y < height; y += 1)
        {
            for (int x = 0; x < width; x += 1)
            {
                yy = inData[y*width + x] & 0xff;

                // Interleaved chroma follows the luma: one chroma row per two luma rows, and (x &
                // ~1) picks the pair shared by x and x+1. Example, width 4, y=3, x=3: size + 1*4 +
                // 2.
                uvOffset = size + (y >> 1) * width + (x & ~1);
                col1 = inData[uvOffset] & 0xff;
                col2 = inData[uvOffset + 1] & 0xff;

                // Luma below the video-range floor of 16 is raised to 16 so that luma never goes
                // negative.
                if (yy < 16) yy = 16;
                luma = (yy - 16) * 1.164f;

                // compute the r,g,b values
                col1 -= 128;
                r = (int)(1.596f * col1 + luma);
                col2 -= 128;
                g = (int)(luma - col1 * 0.813f - 0.391f * col2);
                b = (int)(luma + col2 * 2.018f);

                if (r < 0) r = 0; else if(r > 255) r = 255;
                if (g < 0) g = 0; else if(g > 255) g = 255;
                if (b < 0) b = 0; else if(b > 255) b = 255;
                // Alpha is always opaque; red goes in bits 16-23 and blue in bits 0-7.
                output[index++] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
    } 


    public Bitmap renderPicture(final byte[] input, int format) {
		Logger.trace(TAG, "renderPicture");

        Bitmap bmp = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.ARGB_8888);

        // 19: YUV420 planar, 21: YUV420 semi-planar
        if (format == 19) {
            Logger.trace(TAG, "renderPicture YUV420p : " + format);
            LiveUtils.YUV420pToRGBA8888(input, videoWidth, videoHeight, rgbBuffer);
            bmp.copyPixelsFromBuffer(IntBuffer.wrap(rgbBuffer));

        } else if (format == 21) {
            Logger.trace(TAG, "renderPicture YUV420sp : " + format);
            LiveUtils.YUVNV21ToARGB(input, videoWidth, videoHeight, rgbBuffer);
            bmp.copyPixelsFromBuffer(IntBuffer.wrap(rgbBuffer));

        } else {
            Logger.trace(TAG, "renderPicture else : " + format);

			// Any other format code is treated as input for the intrinsic. The whole byte array
			// becomes one flat U8 allocation, and a new intrinsic and allocations replace the
			// fields on each call.
			yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8_4(renderScript));
			yuvType = new Type.Builder(renderScript, Element.U8(renderScript)).setX(input.length);
			allocationIn = Allocation.createTyped(renderScript, yuvType.create(), Allocation.USAGE_SCRIPT);
			rgbaType = new Type.Builder(renderScript, Element.RGBA_8888(renderScript)).setX(videoWidth).setY(videoHeight);
			allocationOut = Allocation.createTyped(renderScript, rgbaType.create(), Allocation.USAGE_SCRIPT);
			allocationIn.copyFrom(input);
			yuvToRgbIntrinsic.setInput(allocationIn);
			yuvToRgbIntrinsic.forEach(allocationOut);
			allocationOut.copyTo(bmp);

        }

        return bmp;
	}

	/**
	 * Takes the intrinsic path whatever the frame layout, building a new input and output
	 * allocation on each call.
	 */
	public Bitmap renderVideo(final byte[] input) {
		yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8_4(renderScript));
		yuvType = new Type.Builder(renderScript, Element.U8(renderScript)).setX(input.length);
		allocationIn = Allocation.createTyped(renderScript, yuvType.create(), Allocation.USAGE_SCRIPT);
		rgbaType = new Type.Builder(renderScript, Element.RGBA_8888(renderScript)).setX(videoWidth).setY(videoHeight);
		allocationOut = Allocation.createTyped(renderScript, rgbaType.create(), Allocation.USAGE_SCRIPT);
		allocationIn.copyFrom(input);
		yuvToRgbIntrinsic.setInput(allocationIn);
		yuvToRgbIntrinsic.forEach(allocationOut);

        Bitmap bmp = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.ARGB_8888);
		allocationOut.copyTo(bmp);

        return bmp;
	}

    /**
     * The null check lets this run more than once without failing.
     */
    public void destroy() {
    	if (renderScript != null)
    		renderScript.destroy();
    }
    
    @Deprecated
	private static int convertYUVtoARGB(int y, int v, int u) {
		int r,g,b;
		
		r = y + (int)(v * 1.402f);
		g = y - (int)(u * 0.344f + 0.714f * v);
		b = (int)(1.772f * u) + y;
		// Clamps each channel to 0..255. In the packed result, blue sits in bits 16-23 and red in
		// bits 0-7.
		r = r>255? 255 : r<0 ? 0 : r;
		g = g>255? 255 : g<0 ? 0 : g;
		b = b>255? 255 : b<0 ? 0 : b;
		return 0xff000000 | (b<<16) | (g<<8) | r;
	}

}
