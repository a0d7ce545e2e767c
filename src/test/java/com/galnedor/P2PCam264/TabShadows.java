package com.galnedor.P2PCam264;

import android.app.TabActivity;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTabHost;

/**
 * Lets MainActivity's tab host run as on a phone: the real getTabHost(), and each tab indicator
 * in the TabWidget (Robolectric's own shadows keep both apart).
 */
public class TabShadows {
	@Implements(TabActivity.class)
	public static class Tabs extends ShadowActivity {
	}

	@Implements(TabHost.class)
	public static class Host extends ShadowTabHost {
		@RealObject
		TabHost host;

		@Implementation
		protected void addTab(TabHost.TabSpec spec) {
			int n = host.getChildCount();
			super.addTab(spec);
			if (host.getChildCount() > n) {
				View v = host.getChildAt(n);
				host.removeView(v);
				((TabWidget) host.findViewById(android.R.id.tabs)).addView(v);
			}
		}
	}
}
