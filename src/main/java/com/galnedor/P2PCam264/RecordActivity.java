/*
 * Lists the devices held in the static DeviceListActivity.DeviceList and, on a tap, opens that
 * device's recording folder. The adapter reads DeviceList and CameraList at the same position, so
 * the two lists must line up index by index. A tap looks inside external storage under
 * galnedor/record/<UID>. If the folder has files, LocalFileListActivity starts with the UID and
 * the path; otherwise a toast reports that nothing was found.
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

public class RecordActivity extends Activity {

	public LayoutInflater mLayoutInflater;
	public View mDeviceSelect;
	private ListView listView;
	private DeviceListAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mLayoutInflater = LayoutInflater.from(this);
		// Inflated once and kept in a field; setupView sets the same view as content again before
		// looking up the list.
		mDeviceSelect = mLayoutInflater.inflate(R.layout.recordviewer, null);
		setContentView(mDeviceSelect);

		setupView();
	}

	private void setupView() {
    	setContentView( mDeviceSelect );
    	
    	listView = (ListView)findViewById(R.id.lstCameraList);
    	adapter = new DeviceListAdapter(this);
    	listView.setAdapter(adapter);
    	listView.setOnItemClickListener(listViewOnItemClickListener);
    }   

	private AdapterView.OnItemClickListener listViewOnItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> l, View v, int position, long id) {
			// Taps beyond the current list size are ignored, which covers a list that shrank after
			// the rows were drawn.
			if ( position < DeviceListActivity.DeviceList.size() ) {
				
				{
					// Each device's recordings live in external storage under
					// galnedor/record/<UID>.
					File dirRecordsPath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + 
																 "/galnedor/record/" + 
																 DeviceListActivity.DeviceList.get(position).UID);
					
					// File.list returns null when the folder does not exist or cannot be read,
					// which is why null and empty are handled alike below.
					String [] recordFileNames = dirRecordsPath.list();
					
					if( recordFileNames != null && recordFileNames.length > 0 ) {
						
						Intent intent = new Intent(RecordActivity.this, LocalFileListActivity.class);
						// The UID goes under the key "snap" and the folder path under
						// "record_path".
						intent.putExtra("snap", DeviceListActivity.DeviceList.get(position).UID);
						intent.putExtra("record_path", dirRecordsPath.getAbsolutePath());
						
						startActivity(intent);
					
					} else {
						String msg = getText(R.string.tips_no_snapshot_found).toString();
						Toast.makeText(RecordActivity.this, msg, Toast.LENGTH_SHORT).show();
					}
				
				}
			}
		}
	};

	private class DeviceListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		
		public DeviceListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		
		/**
		 * The count is read from the static list each time, so the rows follow whatever DeviceList
		 * holds when the list asks.
		 */
		public int getCount() {
			return DeviceListActivity.DeviceList.size();
		}

		public Object getItem(int position) {
			return DeviceListActivity.DeviceList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * CameraList must have an entry at every position DeviceList has; if either entry is null,
		 * the method returns null instead of a row.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View ret = null;
			
			DeviceInfo dev = DeviceListActivity.DeviceList.get(position);
			MyCamera cam = DeviceListActivity.CameraList.get(position);
			
			// The do/while(false) lets break jump straight to the single return.
			do {
				if( null == dev || null == cam ) {
					break;
				}
				
				ViewHolder holder;
				// Recycled rows keep their ViewHolder in the tag, so the child views are looked up
				// only when a row is first inflated.
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.simple_device_list, null);
					holder = new ViewHolder();				 
					holder.title = (TextView) convertView.findViewById(R.id.title);
					holder.info = (TextView) convertView.findViewById(R.id.info);
					
					holder.eventLayout = (FrameLayout) convertView.findViewById(R.id.eventLayout);				
			
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
	
				if( holder != null ){			   
					holder.title.setText(dev.NickName);
					holder.info.setText(dev.UID);
					
					// Setting a click listener makes the event area clickable, so taps on it are
					// taken by this empty handler instead of starting the list's item click.
					holder.eventLayout.setOnClickListener(new View.OnClickListener(){
					
					   public void onClick(View v) {} });
				}
				
				ret = convertView;
				
			}while(false);
			
			return ret;
		}
		
	}

	/**
	 * Caches a row's child views; it is stored as the row's tag by getView.
	 */
	public final class ViewHolder {
		public TextView title;
		public TextView info;
		public FrameLayout eventLayout;
	}        	
}
