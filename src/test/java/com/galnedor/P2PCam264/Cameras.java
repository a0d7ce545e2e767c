package com.galnedor.P2PCam264;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galnedor.P2PCamLive.R;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

/** What the tests share: the sample camera of stubs/devices, added on the device tab, and waiting. */
class Cameras {
	static final String UID = "SAMPLECAM00000000001";

	/** Adds a camera on the device tab as a user does; returns the tab. */
	static DeviceListActivity add(String uid, String account, String password) {
		DeviceListActivity tab = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		((EditText) tab.findViewById(R.id.edtNickName)).setText("Door");
		((EditText) tab.findViewById(R.id.edtUID)).setText(uid);
		((EditText) tab.findViewById(R.id.edtViewAccount)).setText(account);
		((EditText) tab.findViewById(R.id.edtViewPassword)).setText(password);
		tab.findViewById(R.id.btnAdd).performClick();
		return tab;
	}

	/** Adds the sample camera and waits until both its streams are known. */
	static MyCamera addSample() {
		add(UID, "admin", "123456");
		final MyCamera camera = DeviceListActivity.CameraList.get(0);
		waitFor(() -> camera.isChannelConnected(0) && camera.getSupportedStream().length == 2);
		return camera;
	}

	/** The status text of row i of the device tab's list. */
	static String status(DeviceListActivity tab, int i) {
		ListView list = (ListView) tab.findViewById(R.id.lstDeviceList);
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.info)).getText().toString();
	}

	static void reset() {
		for (MyCamera camera : DeviceListActivity.CameraList) {
			camera.disconnect();
		}
		DeviceListActivity.DeviceList.clear();
		DeviceListActivity.CameraList.clear();
	}

	/** Runs the main looper until done holds, for ten seconds at most. */
	static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			SystemClock.sleep(20);
		}
	}

	/** A gesture through the points xs, apart from any before it (no double tap). */
	static void touch(View v, float... xs) {
		SystemClock.sleep(500);
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < xs.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, action, xs[i], 20, 0));
		}
	}

	/** The colour of an image near its left edge, where placeholder art has no word. */
	static int color(ImageView image) {
		BitmapDrawable d = (BitmapDrawable) image.getDrawable();
		return d.getBitmap().getPixel(6, d.getBitmap().getHeight() / 2);
	}
}
