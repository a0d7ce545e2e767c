/*
 * Builds the about screen in code as one centred TextView that shows the app name, then the
 * version label and the package's version name, with no layout file.
 */
package com.galnedor.P2PCam264;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.galnedor.P2PCamLive.R;

/**
 * The about tab: the app's name and version.
 */
public class AboutActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stays empty when the package lookup fails, so the screen then shows the version label, a
		// space and nothing after it.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		TextView text = new TextView(this);
		text.setGravity(Gravity.CENTER);
		text.setText(getText(R.string.app_name) + "\n" + getText(R.string.version) + " " + version);
		setContentView(text);
	}
}
