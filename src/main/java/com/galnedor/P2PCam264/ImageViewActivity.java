/*
 * Lists every device in the shared DeviceListActivity.DeviceList by nickname and UID. Tapping a
 * row opens GridViewGalleryActivity on that device's snapshot folder, or shows a short toast when
 * the folder holds no entries. DeviceListAdapter keeps no copy of its own: each call reads the
 * static DeviceList and CameraList directly, so rows reflect whatever those lists hold when the
 * ListView redraws. The click handler maps the tapped position straight to a DeviceList index, so
 * row order and list order must agree.
 */
package com.galnedor.P2PCam264;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnedor.P2PCamLive.R;

import java.io.File;

public class ImageViewActivity extends Activity {
	public View mDeviceSelect;
	public LayoutInflater mLayoutInflater;
	private ListView listView;
	private DeviceListAdapter adapter;
	
	/**
	 * Inflates the imageviewer layout once and keeps it in mDeviceSelect; setupView then wires the
	 * device list inside that view.
	 */
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		mLayoutInflater = LayoutInflater.from(this);
		mDeviceSelect = mLayoutInflater.inflate(R.layout.imageviewer, null);
		setContentView(mDeviceSelect);
		setupView();
	}
	
	private void setupView() 
	{
		setContentView(mDeviceSelect);
		// The ListView is looked up only after the content view is set, since findViewById
		// searches the current content.
		listView = (ListView) findViewById(R.id.lstCameraList);
		adapter = new DeviceListAdapter(this);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(listViewOnItemClickListener);
	}
	
	/**
	 * Runs on a row tap; the position doubles as the DeviceList index.
	 */
	private AdapterView.OnItemClickListener listViewOnItemClickListener = new AdapterView.OnItemClickListener() 
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
		{
			// Guards the get calls below against an index past the end of DeviceList.
			if (position < DeviceListActivity.DeviceList.size())
			{
				// Snapshots are looked up per device under external storage at
				// /galnedor/Snapshot/<UID>; the folder name must match the UID exactly.
				File dname = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/galnedor/Snapshot/" + DeviceListActivity.DeviceList.get(position).UID);
				// File.list returns null when the path is not a readable directory, so a missing
				// folder and an empty one both end in the toast branch.
				String fnames[] = dname.list();
				if (fnames!=null && fnames.length>0){
					Intent intent = new Intent(ImageViewActivity.this, GridViewGalleryActivity.class);
					// The gallery receives both the UID under "snap" and the absolute folder path
					// under "images_path".
					intent.putExtra("snap",  DeviceListActivity.DeviceList.get(position).UID);
					intent.putExtra("images_path",  dname.getAbsolutePath());
					startActivity(intent);
				}else{
					final String msg = ImageViewActivity.this.getText(R.string.tips_no_snapshot_found).toString();
					Toast.makeText(ImageViewActivity.this, msg, Toast.LENGTH_SHORT).show();					
				}
			}
		}
	};
	
	/**
	 * Caches a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
	 */
	public final class ViewHolder 
	{
		public TextView title;
		public TextView info;
		public FrameLayout eventLayout;
	}
	
	/**
	 * Adapter over the static device list; getItemId returns the position itself, so ids change
	 * when the list order changes.
	 */
	private class DeviceListAdapter extends BaseAdapter 
	{
    	private LayoutInflater mInflater;
    	
		public DeviceListAdapter(Context context) 
		{
        	mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() 
		{
			return DeviceListActivity.DeviceList.size();
		}
		
		@Override
		public Object getItem(int position) 
		{
			return DeviceListActivity.DeviceList.get(position);
		}
		
		@Override
		public long getItemId(int position) 
		{
			return position;
		}
		
		/**
		 * Reads DeviceList and CameraList at the same index, so both lists need at least
		 * position+1 entries; if either entry is null it returns null.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ViewHolder holder = null;
			DeviceInfo dev = null;
			MyCamera cam = null;

			dev = DeviceListActivity.DeviceList.get(position);
			cam = DeviceListActivity.CameraList.get(position);
			if (dev == null || cam==null) 
			{
				return null;
			}
			
			// A null convertView means no recycled row is available, so one is inflated and a
			// fresh ViewHolder is stored in its tag; otherwise the holder stored by an earlier
			// call is reused.
			if (convertView == null) 
			{
				convertView = mInflater.inflate(R.layout.simple_device_list, null);
				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.info = (TextView) convertView.findViewById(R.id.info);
				holder.eventLayout = (FrameLayout) convertView.findViewById(R.id.eventLayout);
				convertView.setTag(holder);
			} 
			else 
			{
				holder = (ViewHolder) convertView.getTag();
			}

			if (holder != null) 
			{
				// Text is set on every call, recycled or new, so a reused row never shows a
				// previous device's name or UID.
				holder.title.setText(dev.NickName);
				holder.info.setText(dev.UID);
				holder.eventLayout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
					}
				});
			}
			return convertView;
		}
	}			
}
