/*
 * Covers the record tab through to playback under Robolectric. One camera is added and its
 * recording folder under external storage is filled from a test resource. The tab, the file list
 * and the player are each built by hand from the intent the previous one started. List tests read
 * rows straight from the adapter. Playback tests poll the player's public fields with
 * Cameras.waitFor, and they use sleeps with looper drains to check that nothing moves while paused
 * or stopped.
 */
package com.galnedor.P2PCam264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galnedor.P2PCamLive.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The record tab, its list of recordings and their playback. */
@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {
	private static final String NEW = "REC_20261218_101500_CH01.264";
	private static final String OLD = "REC_20260102_080910_CH02.264";
	private File dir;

	@Before
	public void start() throws Exception {
		// Adds a single camera, which becomes row 0 of the tab's camera list.
		Cameras.add(Cameras.UID, "admin", "123456");
		dir = new File(Environment.getExternalStorageDirectory(), "galnedor/record/" + Cameras.UID);
	}

	@After
	public void reset() {
		Cameras.reset();
	}

	/** Taps the camera on the record tab and opens what it starts. */
	private LocalFileListActivity openRecordings() throws Exception {
		dir.mkdirs();
		for (String name : new String[] {OLD, NEW}) {
			// Both names get copies of the same resource, so only the names differ. Files.copy
			// without REPLACE_EXISTING fails if a target already exists, so this can run only once
			// per test unless the folder is emptied.
			Files.copy(Paths.get("src/test/resources/record", NEW), new File(dir, name).toPath());
		}
		RecordActivity tab = Robolectric.buildActivity(RecordActivity.class).setup().get();
		((ListView) tab.findViewById(R.id.lstCameraList)).performItemClick(null, 0, 0);
		// The tap only records a started intent, so the file list activity is built from it here.
		return Robolectric.buildActivity(LocalFileListActivity.class, shadowOf(tab).getNextStartedActivity()).setup().get();
	}

	private static String text(TextView view) {
		return view.getText().toString();
	}

	@Test
	public void recordingsAreListedNewestFirstWithDateAndTime() throws Exception {
		ListView list = (ListView) openRecordings().findViewById(R.id.lstLocalFileList);
		assertEquals(2, list.getAdapter().getCount());
		// Rows come NEW then OLD although OLD is copied first. Each info line is read from the
		// file name: REC_20261218_101500 gives Time:2026-12-18 10:15:00.
		String[][] rows = {{NEW, "Time:2026-12-18 10:15:00"}, {OLD, "Time:2026-01-02 08:09:10"}};
		for (int i = 0; i < 2; i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			assertEquals(rows[i][0], text((TextView) row.findViewById(R.id.localplaybackitem_text)));
			assertEquals(rows[i][1], text((TextView) row.findViewById(R.id.localplaybackitem_info)));
		}
	}

	@Test
	public void cameraWithoutRecordingsSaysSo() {
		RecordActivity tab = Robolectric.buildActivity(RecordActivity.class).setup().get();
		((ListView) tab.findViewById(R.id.lstCameraList)).performItemClick(null, 0, 0);
		// With no files in the folder, the tap starts nothing and only shows this toast text as
		// the app words it.
		assertNull(shadowOf(tab).getNextStartedActivity());
		assertEquals("No snapshot found", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tickingARowDeletesItsRecording() throws Exception {
		ListView list = (ListView) openRecordings().findViewById(R.id.lstLocalFileList);
		// The row's delete view removes its file at once and the adapter drops the row, leaving
		// OLD in place.
		list.getAdapter().getView(0, null, list).findViewById(R.id.localplaybackitem_delete).performClick();
		assertFalse(new File(dir, NEW).exists());
		assertTrue(new File(dir, OLD).exists());
		assertEquals(1, list.getAdapter().getCount());
	}

	/** Opens the newest recording from the list, as a tap on its row does. */
	private LocalPlaybackActivity play() throws Exception {
		LocalFileListActivity files = openRecordings();
		ListView list = (ListView) files.findViewById(R.id.lstLocalFileList);
		list.performItemClick(null, 0, 0);
		Intent intent = shadowOf(files).getNextStartedActivity();
		// Row 0 is the newest recording, and it reaches the player as the file_path extra.
		assertEquals(new File(dir, NEW).getPath(), intent.getStringExtra("file_path"));
		return Robolectric.buildActivity(LocalPlaybackActivity.class, intent).setup().get();
	}

	private static void click(LocalPlaybackActivity player, int id) {
		player.findViewById(id).performClick();
	}

	@Test
	public void recordingPlaysPausesSeeksChangesSpeedAndEnds() throws Exception {
		LocalPlaybackActivity player = play();
		// Position 1 shows as 00:01, with 3 as the bar's maximum.
		Cameras.waitFor(() -> player.mSeekBar.getMax() == 3 && player.mSeekBar.getProgress() == 1);
		assertEquals("00:01", text(player.mtvTime));
		BitmapDrawable frame = (BitmapDrawable) player.mSinglMonitor.getDrawable();
		assertEquals(160, frame.getBitmap().getWidth());
		assertEquals(120, frame.getBitmap().getHeight());

		click(player, R.id.local_playback_controlbar_play);
		assertTrue(player.mbPause);
		// The short sleep lets a frame already in flight land before the position is sampled;
		// after that the position must stay put for 1.2 s.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		int paused = player.mCurrentValues;
		Thread.sleep(1200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(paused, player.mCurrentValues);
		click(player, R.id.local_playback_controlbar_play);
		assertFalse(player.mbPause);

		Cameras.waitFor(() -> player.mCurrentValues == 2);
		player.mSeekBar.setProgress(0);
		// setProgress alone does not call onStopTrackingTouch, so the test calls it as a released
		// drag would.
		shadowOf(player.mSeekBar).getOnSeekBarChangeListener().onStopTrackingTouch(player.mSeekBar);
		Cameras.waitFor(() -> player.mCurrentValues == 0);

		click(player, R.id.local_playback_controlbar_speeddown);
		// One speed-down gives -2X; two speed-ups from there give 2X.
		assertEquals("-2X", text(player.mtvSpeed));
		click(player, R.id.local_playback_controlbar_speedup);
		click(player, R.id.local_playback_controlbar_speedup);
		assertEquals("2X", text(player.mtvSpeed));
		// At the end the position goes back to the start.
		Cameras.waitFor(() -> player.mSeekBar.getProgress() == 0 && player.mCurrentValues == 2);
		assertEquals("00:00", text(player.mtvTime));
		// Play then starts it again.
		click(player, R.id.local_playback_controlbar_play);
		assertFalse(player.mbPause);
		Cameras.waitFor(() -> player.mSeekBar.getProgress() == 1);
	}

	@Test
	public void stopButtonStopsPlayback() throws Exception {
		LocalPlaybackActivity player = play();
		Cameras.waitFor(() -> player.mSinglMonitor.getDrawable() != null);
		click(player, R.id.local_playback_controlbar_stop);
		// Stop zeroes the play handle and clears mbPlay. The position must then not move for 1.2
		// s.
		assertEquals(0, player.mFilePlayHandle);
		assertFalse(player.mbPlay);
		int position = player.mCurrentValues;
		Thread.sleep(1200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(position, player.mCurrentValues);
	}
}
