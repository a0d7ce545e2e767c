/*
 * Tests the photo tab, with the sample camera added before each test. Tapping the camera starts
 * the gallery when its snapshot folder holds files, and otherwise shows a toast. Cameras.reset
 * clears the shared lists after each test.
 */
package com.galnedor.P2PCam264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.galnedor.P2PCamLive.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ImageViewActivityTest {
	private ImageViewActivity photos;

	@Before
	public void start() {
		Cameras.add(Cameras.UID, "admin", "123456");
		photos = Robolectric.buildActivity(ImageViewActivity.class).setup().get();
	}

	@After
	public void reset() {
		Cameras.reset();
	}

	private void tapCamera() {
		((ListView) photos.findViewById(R.id.lstCameraList)).performItemClick(null, 0, 0);
	}

	@Test
	public void cameraWithSnapshotsOpensTheGrid() throws Exception {
		// A folder under external storage named by the camera's UID, where the photo tab is
		// expected to find snapshots.
		File dir = new File(Environment.getExternalStorageDirectory(), "galnedor/Snapshot/" + Cameras.UID);
		dir.mkdirs();
		// Widths of 40 and 60 tell the two files apart after decoding; the gallery sorts by path,
		// so REC_40 comes before REC_60.
		for (int width : new int[] {40, 60}) {
			try (FileOutputStream out = new FileOutputStream(new File(dir, "REC_" + width + ".jpg"))) {
				Bitmap.createBitmap(width, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
		}
		tapCamera();
		// This intent is passed unchanged to the gallery, so besides the snap extra it must also
		// name the folder the gallery lists.
		Intent intent = shadowOf(photos).getNextStartedActivity();
		assertEquals(Cameras.UID, intent.getStringExtra("snap"));
		GridViewGalleryActivity gallery = Robolectric.buildActivity(GridViewGalleryActivity.class, intent).setup().get();
		// The gallery's GridView has no id, so it is reached as the first child of the content
		// frame.
		GridView grid = (GridView) ((ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(2, grid.getAdapter().getCount());
		for (int i = 0; i < 2; i++) {
			BitmapDrawable image = (BitmapDrawable) ((ImageView) grid.getAdapter().getView(i, null, grid)).getDrawable();
			assertEquals(i == 0 ? 40 : 60, image.getBitmap().getWidth());
		}
	}

	@Test
	public void cameraWithoutSnapshotsSaysSo() {
		tapCamera();
		// No snapshot folder exists in this test, so no activity is started.
		assertNull(shadowOf(photos).getNextStartedActivity());
		assertEquals("No snapshot found", ShadowToast.getTextOfLatestToast());
	}
}
