/*
 * Drives the device tab with Robolectric as a user would, against the sample camera. It checks the
 * status text for success, an unknown UID and a wrong password, and that a blank UID adds nothing.
 * After each test, Cameras.reset disconnects and clears the static lists, which would otherwise
 * carry over to the next test.
 */
package com.galnedor.P2PCam264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {
	@After
	public void reset() {
		Cameras.reset();
	}

	@Test
	public void addedSampleCameraConnectsAndListsItsStreamsInThePicker() {
		DeviceListActivity tab = Cameras.add(Cameras.UID, "admin", "123456");
		// Waits for both the status row and the two streams, since the picker built next is
		// expected to list two channels.
		Cameras.waitFor(() -> Cameras.status(tab, 0).equals(Cameras.UID + "  Connected")
				&& DeviceListActivity.CameraList.get(0).getSupportedStream().length == 2);
		assertEquals(1, DeviceListActivity.DeviceList.size());

		DeviceSelectActivity picker = Robolectric.buildActivity(DeviceSelectActivity.class,
				new android.content.Intent().putExtra("view_number", 0)).setup().get();
		ListView list = picker.getListView();
		assertEquals(1, list.getAdapter().getCount());
		// Tapping the camera row expands it into one camera row plus one row for each channel,
		// three rows in all.
		list.performItemClick(null, 0, 0);
		assertEquals(3, list.getAdapter().getCount());
		for (int i = 1; i <= 2; i++) {
			TextView row = (TextView) list.getAdapter().getView(i, null, list).findViewById(com.galnedor.P2PCamLive.R.id.deviceselectitemtext);
			assertEquals("Channel " + i, row.getText().toString());
		}
	}

	@Test
	public void unknownUidShowsUnknownDevice() {
		DeviceListActivity tab = Cameras.add("NOSUCHCAMERA00000001", "admin", "123456");
		Cameras.waitFor(() -> Cameras.status(tab, 0).endsWith("Unknown device"));
	}

	@Test
	public void wrongPasswordShowsWrongPassword() {
		DeviceListActivity tab = Cameras.add(Cameras.UID, "admin", "nope");
		// With a wrong password the stream list is expected to stay empty.
		Cameras.waitFor(() -> Cameras.status(tab, 0).endsWith("Wrong password")
				&& DeviceListActivity.CameraList.get(0).getSupportedStream().length == 0);
	}

	@Test
	public void emptyUidIsRefused() {
		// A UID of only spaces trims to empty.
		Cameras.add("  ", "admin", "123456");
		assertEquals("Enter the camera's UID", ShadowToast.getTextOfLatestToast());
		assertTrue(DeviceListActivity.DeviceList.isEmpty());
		assertTrue(DeviceListActivity.CameraList.isEmpty());
	}
}
