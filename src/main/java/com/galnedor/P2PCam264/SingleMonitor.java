package com.galnedor.P2PCam264;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows video frames. WriteIn takes a frame as RGBA bytes, four a pixel, from any thread.
 */
public class SingleMonitor extends ImageView {

	public SingleMonitor(Context context) {
		super(context);
	}

	public SingleMonitor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void WriteIn(byte[] pixels, int width, int height) {
		// The player reports the length before the first picture, with no pixels yet.
		if (pixels == null || width == 0 || height == 0) {
			return;
		}
		int[] colors = new int[width * height];
		for (int i = 0; i < colors.length; i++) {
			colors[i] = 0xFF000000 | (pixels[4 * i] & 0xFF) << 16 | (pixels[4 * i + 1] & 0xFF) << 8 | (pixels[4 * i + 2] & 0xFF);
		}
		show(Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888));
	}

	/** Shows the frame on the UI thread; null empties the view. */
	protected void show(final Bitmap bmp) {
		post(new Runnable() {
			public void run() {
				setImageDrawable(bmp == null ? null : new BitmapDrawable(getResources(), bmp));
			}
		});
	}
}
