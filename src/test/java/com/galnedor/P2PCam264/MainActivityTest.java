/*
 * Checks the main screen's tab host: five labelled tabs that start on the device tab, the
 * highlight of the selected tab, which tab may rotate, the back dialog, the tab bar hidden in
 * landscape, and the labels of event type codes. Each test builds a new MainActivity through a
 * controller, and the landscape test also uses the controller to push configuration changes. Tab
 * activities are found by their tab ids through the local activity manager.
 */
package com.galnedor.P2PCam264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnedor.P2PCamLive.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * One entry per tab, in the order device, live view, photo, record, about, so an index into
	 * these arrays is the tab index.
	 */
	private static final int[] IMAGES = {R.id.maintoolbar_device_image, R.id.maintoolbar_liveview_image,
			R.id.maintoolbar_photo_image, R.id.maintoolbar_record_image, R.id.maintoolbar_about_image};
	private static final int[] TEXTS = {R.id.maintoolbar_device_text, R.id.maintoolbar_liveview_text,
			R.id.maintoolbar_photo_text, R.id.maintoolbar_record_text, R.id.maintoolbar_about_text};
	/**
	 * Pixel colours of an idle icon and of a selected one.
	 */
	private static final int GREY = 0xFF9E9E9E;
	private static final int BLUE = 0xFF299AE7;

	private ActivityController<MainActivity> controller;
	private MainActivity main;

	@Before
	public void start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
	}

	/**
	 * Every tab is checked, not only the selected one, so a highlight left on another tab also
	 * fails; selected text is the blue with alpha 200, other text white.
	 */
	private void assertSelected(int selected) {
		for (int i = 0; i < 5; i++) {
			int text = ((TextView) main.findViewById(TEXTS[i])).getCurrentTextColor();
			// The record tab has no pressed icon: its icon stays grey.
			assertEquals("tab " + i, i == selected && i != 3 ? BLUE : GREY, Cameras.color((ImageView) main.findViewById(IMAGES[i])));
			assertEquals("tab " + i, i == selected ? Color.argb(200, 41, 154, 231) : Color.WHITE, text);
		}
	}

	@Test
	public void startsWithFiveTabsAndTheDeviceTabSelected() {
		String[] labels = {"Devices", "Live view", "Photos", "Records", "About"};
		assertEquals(5, main.mTabWidget.getChildCount());
		for (int i = 0; i < 5; i++) {
			View tab = main.mTabWidget.getChildAt(i);
			assertEquals(labels[i], ((TextView) tab.findViewById(TEXTS[i])).getText().toString());
		}
		assertEquals(0, main.mTabHost.getCurrentTab());
		assertSelected(0);
		assertTabShows("device", DeviceListActivity.class, R.id.lstDeviceList);
		// Switching to live view creates its activity, which assertTabShows then looks up by its
		// id.
		main.mTabHost.setCurrentTab(1);
		assertTabShows("liveview", RealPlayActivity.class, R.id.realplaymonitorcontainer);
		View window = main.getWindow().getDecorView();
		// Draws the whole window once into an offscreen bitmap, so an exception in any view's
		// drawing fails the test.
		window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** The tab's activity runs inside MainActivity: its window stands in the tab content, shown. */
	private void assertTabShows(String id, Class<?> cls, int view) {
		// The activity started for the tab id; its decor view must sit directly in the tab content
		// view, and its main view must be shown.
		Activity tab = main.getLocalActivityManager().getActivity(id);
		assertEquals(cls, tab.getClass());
		assertEquals(main.mTabHost.getTabContentView(), tab.getWindow().getDecorView().getParent());
		assertTrue(tab.findViewById(view).isShown());
	}

	@Test
	public void changingTabHighlightsItAndOnlyLiveViewRotates() {
		main.mTabHost.setCurrentTab(1);
		assertSelected(1);
		// Live view leaves orientation unspecified so the screen can turn; the record tab locks it
		// to portrait.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, main.getRequestedOrientation());
		main.mTabHost.setCurrentTab(3);
		assertSelected(3);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
	}

	@Test
	public void backAsksAndCancelLeavesTheAppAsItWas() {
		main.mTabHost.setCurrentTab(2);
		// onKeyDown consumes back and returns true, showing the dialog and not finishing.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Exit", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("Run in background", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		assertEquals("Cancel", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Runs the posted work so that the dialog is dismissed before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(main.isFinishing());
		assertEquals(2, main.mTabHost.getCurrentTab());
		assertSelected(2);
	}

	@Test
	public void landscapeHidesTheTabBar() {
		Configuration config = new Configuration(main.getResources().getConfiguration());
		config.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The controller delivers the new configuration to the running activity; going back to
		// portrait must show the bar again.
		controller.configurationChange(config);
		assertEquals(View.GONE, main.mTabWidget.getVisibility());
		config.orientation = Configuration.ORIENTATION_PORTRAIT;
		controller.configurationChange(config);
		assertEquals(View.VISIBLE, main.mTabWidget.getVisibility());
	}

	@Test
	public void eventTypesHaveTheirLabels() {
		android.content.Context context = RuntimeEnvironment.getApplication();
		// Codes and labels pair by index, for example code 4 with "Motion passed" and code 17 with
		// "SD card fault".
		int[] codes = {1, 4, 2, 5, 3, 6, 16, 17};
		String[] labels = {"Motion detection", "Motion passed", "Video lost", "Video resumed", "I/O alarm",
				"I/O alarm passed", "Unexpected reboot", "SD card fault"};
		for (int i = 0; i < codes.length; i++) {
			assertEquals(labels[i], MainActivity.getEventType(context, codes[i], false));
		}
		// Code 0 depends on the flag, giving "All" when it is true and "Full-time recording" when
		// it is false; code 7 has no label and gives an empty string.
		assertEquals("All", MainActivity.getEventType(context, 0, true));
		assertEquals("Full-time recording", MainActivity.getEventType(context, 0, false));
		assertEquals("", MainActivity.getEventType(context, 7, true));
	}
}
