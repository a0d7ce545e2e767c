/*
 * Builds a five-tab bottom toolbar whose tabs each start a child activity for devices, live view,
 * pictures, recordings and an about screen. A tab change repaints every indicator through
 * SetTabWidgetBackground and sets the orientation rule: tab 1 lets the system choose, while every
 * other tab is held to portrait. onResume applies the same rule again. The tab bar is hidden in
 * landscape and shown in portrait, both at creation and on later configuration changes. The back
 * key opens a dialog to exit (killing the process), run in the background, or cancel. There are
 * also static helpers that turn an event code into text and show a simple alert.
 */
package com.galnedor.P2PCam264;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabWidget;
import android.widget.TextView;

import com.galnedor.P2PCamLive.R;

public class MainActivity extends TabActivity {
	private static final String TAG = "MainActivity";
	/**
	 * One indicator layout per tab, in the same order the tabs are added; onTabChanged indexes it
	 * with tab widget child positions.
	 */
	private LinearLayout[] mTabLinearLayout;
	public TabHost mTabHost;
	public TabWidget mTabWidget;
	
	/**
	 * These four tables are indexed by tab position 0–4 (device, live view, photo, record, about),
	 * and SetTabWidgetBackground reads entry nId from each, so their order must match the addTab
	 * order in onCreate.
	 */
	private final int[] TAB_IMAGE_NORMATL = {
			R.drawable.tab_device_normal,
			R.drawable.tab_liveview_normal,
			R.drawable.tab_picture_normal,
			R.drawable.tab_record_normal,
			R.drawable.tab_about_normal
	};
	private final int[] TAB_IMAGE_PRESSED = {
			R.drawable.tab_device_presssed,
			R.drawable.tab_liveview_pressed,
			R.drawable.tab_picture_pressed,
			R.drawable.tab_record_normal,
			R.drawable.tab_about_pressed
	};
	private final int[] TAB_IMAGE_ID = {
			R.id.maintoolbar_device_image,
			R.id.maintoolbar_liveview_image,
			R.id.maintoolbar_photo_image,
			R.id.maintoolbar_record_image,
			R.id.maintoolbar_about_image			
	};
	private final int[] TAB_TEXT_ID = {
			R.id.maintoolbar_device_text,
			R.id.maintoolbar_liveview_text,
			R.id.maintoolbar_photo_text,
			R.id.maintoolbar_record_text,
			R.id.maintoolbar_about_text
	};
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Log.v(TAG, "[onCreate]");
        
        setContentView(R.layout.mainui);

        // FLAG_KEEP_SCREEN_ON keeps the display from sleeping while this window is visible.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        mTabHost = getTabHost();
        mTabWidget = getTabWidget();
        
        
        
        // Sized for exactly the five addTab calls below.
        mTabLinearLayout = new LinearLayout[5];
        
        // Inflated with no parent and handed to setIndicator, which places it in the tab widget;
        // the image and text ids used by SetTabWidgetBackground live inside these layouts.
        mTabLinearLayout[0] = (LinearLayout) LayoutInflater.from(MainActivity.this)
								.inflate(R.layout.devicetab, null);
		// Tab content is a whole activity started from the Intent, not a view, which TabActivity
		// hosts inside the tab host.
		mTabHost.addTab(mTabHost.newTabSpec("device").setIndicator(mTabLinearLayout[0])
						.setContent(new Intent(MainActivity.this,DeviceListActivity.class)));

		mTabLinearLayout[1] = (LinearLayout) LayoutInflater.from(MainActivity.this)
								.inflate(R.layout.liveviewtab, null);
		mTabHost.addTab(mTabHost.newTabSpec("liveview").setIndicator(mTabLinearLayout[1])
						.setContent(new Intent(MainActivity.this,RealPlayActivity.class)));
		
		mTabLinearLayout[2] = (LinearLayout) LayoutInflater.from(MainActivity.this)
								.inflate(R.layout.phototab, null);
		mTabHost.addTab(mTabHost.newTabSpec("photo").setIndicator(mTabLinearLayout[2])
						.setContent(new Intent(MainActivity.this,ImageViewActivity.class)));
		
		mTabLinearLayout[3] = (LinearLayout) LayoutInflater.from(MainActivity.this)
								.inflate(R.layout.recordtab, null);
		mTabHost.addTab(mTabHost.newTabSpec("record").setIndicator(mTabLinearLayout[3])
						.setContent(new Intent(MainActivity.this,RecordActivity.class)));
		
		mTabLinearLayout[4] = (LinearLayout) LayoutInflater.from(MainActivity.this)
			.inflate(R.layout.abouttab, null);
		mTabHost.addTab(mTabHost.newTabSpec("about").setIndicator(mTabLinearLayout[4])
		.setContent(new Intent(MainActivity.this,AboutActivity.class)));
        
		// Tab 0 is highlighted by hand because the change listener is attached only after
		// setCurrentTab(0), so it cannot paint the first selection.
		SetTabWidgetBackground(0, true);
		
		mTabHost.setCurrentTab(0);
        mTabHost.setOnTabChangedListener(new OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				// Every indicator is repainted on each change: the current one gets the pressed
				// look and the rest are reset.
				for (int i = 0; i < mTabWidget.getChildCount(); i++) {
					
					// Index 1 is the live-view tab; it unlocks orientation, while any other tab
					// requests portrait, calling setRequestedOrientation only when the request
					// would actually change.
					if( mTabHost.getCurrentTab() == 1 ) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					} else {
				        if( getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT )
				        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);					
					}
					
					// Example: switching to tab 2 gives i=2 the pressed background, pressed icon
					// and blue text, while i=0,1,3,4 get background 0 (none), the normal icon and
					// white text.
					if (mTabHost.getCurrentTab() == i) {
						mTabLinearLayout[i].setBackgroundResource(R.drawable.main_bottomtab_bg_pressed);
						SetTabWidgetBackground(i, true);
						mTabLinearLayout[i].invalidate();
					} else {
						mTabLinearLayout[i].setBackgroundResource(0);
						SetTabWidgetBackground(i, false);
					}
				}
			}
		});
        
        // Any orientation other than landscape or portrait leaves the tab bar's visibility as it
        // was.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	mTabWidget.setVisibility(View.GONE);
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			mTabWidget.setVisibility(View.VISIBLE);
		}
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Applies the same landscape/portrait visibility rule as onCreate when the orientation
		// changes without the activity being recreated.
		super.onConfigurationChanged(newConfig);
		
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mTabWidget.setVisibility(View.GONE);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			mTabWidget.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * nId must be 0–4 or the table lookups throw. state true picks the pressed icon and a blue
	 * text color with alpha 200 of 255; false picks the normal icon and white. The ids are found
	 * through the activity's view tree, which holds the inflated indicators.
	 */
	private void SetTabWidgetBackground(int nId, boolean state)
	{
		ImageView image = (ImageView)findViewById(TAB_IMAGE_ID[nId]);
		image.setImageResource(state ? TAB_IMAGE_PRESSED[nId] : TAB_IMAGE_NORMATL[nId]);

		TextView tv = (TextView)findViewById(TAB_TEXT_ID[nId]);
		tv.setTextColor(state ? Color.argb(200, 41, 154, 231) : Color.WHITE);
	}
	
	/**
	 * Maps a numeric event code to localized text: 1–6 cover motion, video and I/O alarm events,
	 * and 16 and 17 cover reboot and SD fault. Code 0 depends on isSearch, for example
	 * getEventType(ctx, 0, true) gives the "all" label while false gives the full-time recording
	 * label. Any other code returns an empty string.
	 */
	public static final String getEventType(Context context, int eventType, boolean isSearch) {
		String ret = "";
		switch(eventType) {
		case 1:
			ret = context.getText(R.string.evttype_motion_detection).toString();			
			break;
		case 4:
			ret = context.getText(R.string.evttype_motion_pass).toString();			
			break;
		case 2:
			ret = context.getText(R.string.evttype_video_lost).toString();			
			break;
		case 5:
			ret = context.getText(R.string.evttype_video_resume).toString();			
			break;
		case 3:
			ret = context.getText(R.string.evttype_io_alarm).toString();			
			break;
		case 6:
			ret = context.getText(R.string.evttype_io_alarm_pass).toString();			
			break;
		case 16:
			ret = context.getText(R.string.evttype_expt_reboot).toString();			
			break;
		case 17:
			ret = context.getText(R.string.evttype_sd_fault).toString();			
			break;
		case 0:
			if( isSearch == true) {
				ret = context.getText(R.string.evttype_all).toString();							
			} else {
				ret = context.getText(R.string.evttype_fulltime_recording).toString();			
			}
			break;
		}
		return ret;
	}
	
	/**
	 * The button's listener is empty, so pressing it only closes the dialog, since AlertDialog
	 * buttons dismiss it themselves.
	 */
	public static void showAlert(Context context, CharSequence title, CharSequence message, CharSequence btnTitle) {
        Builder dlgBuilder = new Builder(context);
        dlgBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        dlgBuilder.setTitle(title);
        dlgBuilder.setMessage(message);
        dlgBuilder.setPositiveButton(btnTitle, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
			}
		}).show();
	}

	/**
	 * Kills this app's own process at once, so lifecycle callbacks such as onDestroy do not run.
	 */
	void quit() {
        int pid = android.os.Process.myPid();
        android.os.Process.killProcess(pid);
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.v(TAG, "onKeyDown");
		// Back is consumed (returns true) and replaced by a three-choice dialog; every other key
		// gets the default handling.
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setMessage(getText(R.string.dialog_Exit));
			dialog.setPositiveButton(getText(R.string.btnExit),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.dismiss();
							MainActivity.this.quit();
						}

					});
			// Sends the task to the background instead of finishing the activity, so the activity
			// is kept alive.
			dialog.setNeutralButton(getText(R.string.btnRunInBackground),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.dismiss();
							MainActivity.this.runOnUiThread(new Runnable(){
								public void run() {
									MainActivity.this.moveTaskToBack(true);									
								}
							});
							if (DeviceListActivity.CameraList.size() > 0 ) {
								MainActivity.this.moveTaskToBack(true);
							}
						}

					});
			dialog.setNegativeButton(getText(R.string.btnCancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.dismiss();
						}
					});
			dialog.create().show();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
	}

	
	@Override
	protected void onPause() {
		Log.v(TAG, "onPause");
		super.onPause();
	}
	@Override
	protected void onResume() {
		// mTabHost is set in onCreate, which always runs before the first onResume, so it is not
		// null here.
		Log.v(TAG, "[onResume]:" + mTabHost.getCurrentTab());

		// Reapplies the tab orientation rule when the activity comes back, for example after being
		// in the background with tab 1 current.
		if( mTabHost.getCurrentTab() == 1 ) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
	        if( getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT )
	        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);					
		}			
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		Log.v(TAG, "[onStop]");
		super.onStop();
	}
	
	@Override
	protected void onRestart() {
		Log.v(TAG, "[onRestart]");
		super.onRestart();
	}

	@Override
	protected void onStart() {
		Log.v(TAG, "[onStart]");
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		Log.v(TAG, "[onDestroy]");
		super.onDestroy();
		// Ends the whole process once this activity has been destroyed.
		System.exit(0);
	}
	
}
