/*
 * Keeps four VideoView monitors, each inside a padded FrameLayout cell, with a play flag and a
 * record flag per monitor and one focus index. LoadViews must run before SetInitMode, which places
 * the first cells in rows, and SetActivity must run before any touch, because taps and flings call
 * into the activity. refresh recomputes a monitor's colours from the flags and the focus: the cell
 * background marks focus, and the monitor background marks record, play or empty.
 */
package com.galnedor.P2PCam264;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.tutk.IOTC.AVIOCTRLDEFs;

/**
 * The live view's four monitors. A tap focuses a monitor and, when it plays nothing, opens the
 * camera picker for it; a fling on the focused playing monitor turns its camera. The focused
 * monitor has a blue frame; a recording one is framed red, a playing one black, an empty one grey.
 */
public class VideoContainer extends LinearLayout {
	private static final int COLOR_FOCUS = 0xFF299AE7;
	private static final int COLOR_CELL = 0xFF212121;
	private static final int COLOR_RECORD = 0xFFC62828;
	private static final int COLOR_PLAY = 0xFF000000;
	private static final int COLOR_EMPTY = 0xFF424242;
	/**
	 * Speed sent with each PTZ command that a fling triggers.
	 */
	private static final int PTZ_SPEED = 8;

	private RealPlayActivity mActivity;
	private VideoView[] mMonitors = new VideoView[4];
	private FrameLayout[] mCells = new FrameLayout[4];
	private boolean[] mPlay = new boolean[4];
	private boolean[] mRec = new boolean[4];
	/**
	 * Index 0 to 3 of the focused monitor; monitor 0 starts focused.
	 */
	private int mFocus = 0;

	public VideoContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void SetActivity(RealPlayActivity activity) {
		mActivity = activity;
	}

	public void LoadViews() {
		for (int i = 0; i < 4; i++) {
			// Copied into a final so that each listener reports its own monitor index.
			final int view = i;
			final GestureDetector detector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
				// onDown returns true so the detector is fed the rest of the gesture; without it
				// no tap or fling would be reported.
				@Override
				public boolean onDown(MotionEvent e) {
					return true;
				}

				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					onTap(view);
					return true;
				}

				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
					onFlingView(view, velocityX, velocityY);
					return true;
				}
			});
			mMonitors[i] = new VideoView(getContext());
			mMonitors[i].setPadding(4, 4, 4, 4);
			mMonitors[i].setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					return detector.onTouchEvent(event);
				}
			});
			mCells[i] = new FrameLayout(getContext());
			mCells[i].setPadding(3, 3, 3, 3);
			mCells[i].addView(mMonitors[i]);
			// Sets the first colours: a blue cell for monitor 0, which has focus, and grey
			// monitors, since no flag is set yet.
			refresh(i);
		}
	}

	/** Shows the first mode monitors in rows, as many to a row as there are rows. */
	public void SetInitMode(int mode) {
		// Earlier rows are removed first, so that the cells are no longer inside a row when they
		// are added to the new rows.
		removeAllViews();
		// For example, mode 4 gives 2 columns, so cells 0 and 1 make the first row and cells 2 and
		// 3 the second; mode 3 also gives 2 columns and leaves one cell in the second row, which
		// it fills by weight.
		int columns = (int) Math.ceil(Math.sqrt(mode));
		LinearLayout row = null;
		for (int i = 0; i < mode; i++) {
			if (i % columns == 0) {
				row = new LinearLayout(getContext());
				addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
			}
			row.addView(mCells[i], new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
	}

	public int GetFocusChannel() {
		return mFocus;
	}

	public VideoView GetMonitor(int i) {
		return mMonitors[i];
	}

	/**
	 * The flag is set at once on the calling thread, and the colour change is posted to the UI
	 * thread.
	 */
	public void SetPlayState(final int i, boolean play) {
		mPlay[i] = play;
		post(new Runnable() {
			public void run() {
				refresh(i);
			}
		});
	}

	public void SetRecState(final int i, boolean rec) {
		mRec[i] = rec;
		post(new Runnable() {
			public void run() {
				refresh(i);
			}
		});
	}

	private void refresh(int i) {
		mCells[i].setBackgroundColor(i == mFocus ? COLOR_FOCUS : COLOR_CELL);
		// Recording wins over playing, so a monitor that records and plays is framed red.
		mMonitors[i].setBackgroundColor(mRec[i] ? COLOR_RECORD : mPlay[i] ? COLOR_PLAY : COLOR_EMPTY);
	}

	private void onTap(int view) {
		int old = mFocus;
		mFocus = view;
		// Both the old and the new focus are refreshed so the blue frame moves; tapping the
		// focused monitor again just redraws it twice.
		refresh(old);
		refresh(view);
		mActivity.focusChannged(view);
		// Only an idle monitor opens the picker; the monitor's index goes in view_number and the
		// result returns to the activity with request code 0.
		if (!mPlay[view]) {
			Intent intent = new Intent(mActivity, DeviceSelectActivity.class);
			intent.putExtra("view_number", view);
			mActivity.startActivityForResult(intent, 0);
		}
	}

	private void onFlingView(int view, float velocityX, float velocityY) {
		if (view != mFocus || !mPlay[view]) {
			return;
		}
		int command;
		// The faster axis wins: velocityX 300 and velocityY -100 turn right, and velocityX -50 and
		// velocityY 200 turn down.
		if (Math.abs(velocityX) > Math.abs(velocityY)) {
			command = velocityX > 0 ? AVIOCTRLDEFs.AVIOCTRL_PTZ_RIGHT : AVIOCTRLDEFs.AVIOCTRL_PTZ_LEFT;
		} else {
			command = velocityY > 0 ? AVIOCTRLDEFs.AVIOCTRL_PTZ_DOWN : AVIOCTRLDEFs.AVIOCTRL_PTZ_UP;
		}
		mActivity.PtzControl(view, command, PTZ_SPEED);
	}
}
