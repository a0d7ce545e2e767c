/*
 * Lists the folder named by the images_path extra, sorts the files by path and shows each one as a
 * decoded image in a grid of three columns.
 */
package com.galnedor.P2PCam264;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.util.Arrays;

/**
 * Shows the snapshots of one camera, the files of the "images_path" folder, as a grid.
 */
public class GridViewGalleryActivity extends Activity {
	private File[] mImages;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mImages = new File(getIntent().getStringExtra("images_path")).listFiles();
		// listFiles gives null when the path is not a readable folder; an empty array then yields
		// an empty grid and keeps sort and getCount from failing.
		if (mImages == null) {
			mImages = new File[0];
		}
		Arrays.sort(mImages);
		GridView grid = new GridView(this);
		grid.setNumColumns(3);
		grid.setAdapter(new BaseAdapter() {
			public int getCount() {
				return mImages.length;
			}

			public Object getItem(int position) {
				return mImages[position];
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView image = convertView == null ? new ImageView(GridViewGalleryActivity.this) : (ImageView) convertView;
				image.setAdjustViewBounds(true);
				// The whole file is decoded again on every getView, also when a recycled view is
				// reused.
				image.setImageBitmap(BitmapFactory.decodeFile(mImages[position].getAbsolutePath()));
				return image;
			}
		});
		setContentView(grid);
	}
}
