package com.galnedor.P2PCam264;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galnedor.P2PCamLive.R;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class RealPlayActivityTest {
	/**
	 * The sample camera added before each test; some tests feed its callbacks straight into the
	 * activity or listen on it.
	 */
	private MyCamera camera;
	private ActivityController<RealPlayActivity> controller;
	private RealPlayActivity live;

	@Before
	public void start() {
		camera = Cameras.addSample();
		controller = Robolectric.buildActivity(RealPlayActivity.class).setup();
		live = controller.get();
		// Storage is reported mounted by default; the capture test later switches it to removed to
		// reach the no-card path.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void reset() {
		Cameras.reset();
	}

	private String text(int id) {
		return ((TextView) live.findViewById(id)).getText().toString();
	}

	private VideoView monitor(int view) {
		return live.mVideoContainer.GetMonitor(view);
	}

	/**
	 * The tests read 0xFF000000 here for a playing view, 0xFF424242 for an empty or failed one and
	 * 0xFFC62828 while recording; the cast fails if the background is not a ColorDrawable.
	 */
	private int background(ImageView view) {
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	/** Taps an empty view, opens its camera row in the picker and chooses channel 1, and waits for its frames. */
	private void play(int view) {
		Cameras.touch(monitor(view), 20, 20);
		// Robolectric only records a started activity, so the picker is built here from the
		// recorded intent.
		Intent pick = shadowOf(live).getNextStartedActivityForResult().intent;
		assertEquals(DeviceSelectActivity.class.getName(), pick.getComponent().getClassName());
		DeviceSelectActivity picker = Robolectric.buildActivity(DeviceSelectActivity.class, pick).setup().get();
		ListView list = picker.getListView();
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 1, 1);
		assertTrue(picker.isFinishing());
		// The two activities are not linked by Robolectric, so the picker's result intent is
		// delivered to the live activity's onActivityResult by hand.
		shadowOf(live).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		Cameras.waitFor(() -> monitor(view).getDrawable() != null);
	}

	private void click(int id) {
		live.findViewById(id).performClick();
		// Idling the main looper runs whatever the click posted before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pickedCameraPlaysWithItsStreamInfo() {
		play(0);
		// The stub sends receiveFrameInfo only once a full second has passed, so these values can
		// lag the first frame.
		Cameras.waitFor(() -> text(R.id.txtResolution).equals("160x120") && text(R.id.txtFrameRate).equals("10"));
		// The bit rate must be a positive number with no leading zero, followed by Kbps.
		assertTrue(text(R.id.txtBitRate).matches("[1-9][0-9]*Kbps"));
		assertTrue(Integer.parseInt(text(R.id.txtFrameCount)) > 0);
		assertEquals("0", text(R.id.txtIncompleteFrameCount));
		// LAN follows from the stub's fixed session mode 2.
		assertEquals("LAN", text(R.id.txtConnectionMode));
		assertEquals(0xFF000000, background(monitor(0)));
	}

	@Test
	public void captureWritesAJpegOrSaysThereIsNoSdCard() throws Exception {
		play(0);
		click(R.id.realplay_toolbar_capture);
		assertEquals("Snapshot saved", ShadowToast.getTextOfLatestToast());
		File[] files = new File(Environment.getExternalStorageDirectory(), "galnedor/Snapshot/" + Cameras.UID).listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().endsWith("_CH01.jpg"));
		byte[] jpeg = Files.readAllBytes(files[0].toPath());
		// 0xFF 0xD8 is the JPEG start-of-image marker.
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);

		// With storage reported removed, the same button only shows a toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		click(R.id.realplay_toolbar_capture);
		assertEquals("No SD card", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void recordWritesAStreamThatBeginsWithAKeyFrame() throws Exception {
		play(0);
		click(R.id.realplay_toolbar_record);
		assertEquals(0xFFC62828, background(monitor(0)));
		File dir = new File(Environment.getExternalStorageDirectory(), "galnedor/record/" + Cameras.UID);
		Cameras.waitFor(() -> dir.listFiles()[0].length() > 2000);
		click(R.id.realplay_toolbar_record);
		assertEquals(0xFF000000, background(monitor(0)));
		File[] files = dir.listFiles();
		assertEquals(1, files.length);
		byte[] data = Files.readAllBytes(files[0].toPath());
		assertEquals("TUTKH264", new String(data, 0, 8, "US-ASCII"));
		// Offset 14 is byte 2 of the first 16-byte frame head, which here follows a 12-byte file
		// header. The stub sets that byte to 1 only for access units holding an IDR slice, so the
		// recording must open on a key frame.
		assertEquals(1, data[12 + 2]);
		// The file must not grow after the second press, so stopping has to end the writes.
		Thread.sleep(300);
		assertEquals(data.length, files[0].length());
	}

	@Test
	public void leavingTheScreenClosesTheRecording() throws Exception {
		play(0);
		click(R.id.realplay_toolbar_record);
		File dir = new File(Environment.getExternalStorageDirectory(), "galnedor/record/" + Cameras.UID);
		Cameras.waitFor(() -> dir.listFiles()[0].length() > 2000);
		// Record is never pressed again here, so teardown alone must close the file for its length
		// to hold over 500 ms.
		controller.pause().stop().destroy();
		long length = dir.listFiles()[0].length();
		Thread.sleep(500);
		assertEquals(length, dir.listFiles()[0].length());
	}

	@Test
	public void viewThatFailedToConnectPlaysWhenPickedAgain() {
		play(0);
		// Session result 8 is fed straight to the activity; idling the looper applies it and the
		// view turns grey.
		live.receiveSessionInfo(camera, 8);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0xFF424242, background(monitor(0)));
		play(0);
		Cameras.waitFor(() -> background(monitor(0)) == 0xFF000000);
	}

	@Test
	public void lostStreamStopsItsOwnViewAndTheOtherPlaysOn() {
		play(0);
		play(1);
		// With views 0 and 1 playing, the focus is on view 1, so the switch acts on that view.
		click(R.id.realplay_toolbar_switch);
		// Only view 0 must go grey after channel 0's result 3, while the switched view keeps
		// getting 320x240 frames.
		live.receiveChannelInfo(camera, 0, 3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0xFF424242, background(monitor(0)));
		Cameras.waitFor(() -> text(R.id.txtResolution).equals("320x240"));
	}

	@Test
	public void switchMovesTheViewBetweenStreams() {
		play(0);
		click(R.id.realplay_toolbar_switch);
		// The resolution shows which stream is live: 320x240 with the blue icon, then 160x120 with
		// the teal one.
		assertEquals(0xFF1565C0, Cameras.color((ImageView) live.findViewById(R.id.realplay_toolbar_switch)));
		Cameras.waitFor(() -> text(R.id.txtResolution).equals("320x240"));
		click(R.id.realplay_toolbar_switch);
		assertEquals(0xFF00897B, Cameras.color((ImageView) live.findViewById(R.id.realplay_toolbar_switch)));
		Cameras.waitFor(() -> text(R.id.txtResolution).equals("160x120"));
	}

	@Test
	public void stopEmptiesTheViewAndSoundMutesAndUnmutes() {
		play(0);
		ImageView sound = (ImageView) live.findViewById(R.id.realplay_toolbar_sound);
		click(R.id.realplay_toolbar_sound);
		assertEquals(0xFFB71C1C, Cameras.color(sound));
		click(R.id.realplay_toolbar_sound);
		assertEquals(0xFF2E7D32, Cameras.color(sound));
		click(R.id.realplay_toolbar_stop);
		assertNull(monitor(0).getDrawable());
		assertEquals(0xFF424242, background(monitor(0)));
	}

	@Test
	public void flingTurnsTheCameraAndTheStopCommandFollows() {
		final List<byte[]> answers = new CopyOnWriteArrayList<byte[]>();
		camera.registerIOTCListener(new IRegisterIOTCListener() {
			public void receiveIOCtrlData(Camera c, int avChannel, int type, byte[] data) {
				// 4098 is the stub's PTZ reply type; the stub echoes the first two bytes of each
				// PTZ command under it.
				if (type == 4098) answers.add(data);
			}
			public void receiveFrameData(Camera c, int avChannel, Bitmap bmp) {}
			public void receiveFrameInfo(Camera c, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {}
			public void receiveSessionInfo(Camera c, int resultCode) {}
			public void receiveChannelInfo(Camera c, int avChannel, int resultCode) {}
			public void receiveOriginalFrameData(Camera c, int avChannel, byte[] framehead, int headlen, byte[] data, int dataLen) {}
			public void receiveRGBData(Camera c, int avChannel, byte[] RGBData, int nWidth, int nHeight) {}
		});
		play(0);
		// The first reply is control 6, the stub's AVIOCTRL_PTZ_RIGHT, with speed 8. The second
		// has control 0 and is the stop command that the test expects to follow.
		Cameras.touch(monitor(0), 10, 60, 110, 160);
		Cameras.waitFor(() -> answers.size() >= 1);
		assertArrayEquals(new byte[] {6, 8}, answers.get(0));
		Cameras.waitFor(() -> answers.size() == 2);
		assertArrayEquals(new byte[] {0, 8}, answers.get(1));
	}

	@Test
	public void sameCameraPlaysInTwoViews() throws Exception {
		play(0);
		play(1);
		// The view picked last, 1, holds the focus.
		assertEquals(1, live.mVideoContainer.GetFocusChannel());
		monitor(0).setImageDrawable(null);
		Cameras.waitFor(() -> monitor(0).getDrawable() != null);
		assertNotNull(monitor(1).getDrawable());

		// Stop acts on focused view 1. After 300 ms for the stub's command thread and a looper
		// drain, view 0 must still get fresh frames.
		click(R.id.realplay_toolbar_stop);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		monitor(0).setImageDrawable(null);
		Cameras.waitFor(() -> monitor(0).getDrawable() != null);
	}
}
