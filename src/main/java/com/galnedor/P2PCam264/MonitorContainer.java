package com.galnedor.P2PCam264;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout subclass with no added behavior; its constructors forward to the parent so it
 * can be built in code or inflated from XML.
 */
public class MonitorContainer extends RelativeLayout {

	public MonitorContainer(Context context) {
		super(context);
	}

	public MonitorContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MonitorContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

}
