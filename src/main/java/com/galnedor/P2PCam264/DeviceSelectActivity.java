/*
 * Lets the user pick one camera channel from a two-level tree and returns it to the calling
 * activity. onCreate reads the requested view number, initialData builds a row per camera plus one
 * row per supported stream, and the adapter draws the rows currently held in group. Clicking a row
 * with children expands or collapses it by copying its rows from child into group or removing them
 * again. Clicking a row without children puts that row's camera UID, UUID, channel and the view
 * number into the result and finishes.
 */
package com.galnedor.P2PCam264;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galnedor.P2PCamLive.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceSelectActivity extends ListActivity{
	/**
	 * Rows currently shown, in display order; it starts with one row per camera and grows or
	 * shrinks as rows are expanded and collapsed.
	 */
	private ArrayList<DeviceSelectListItem> group = new ArrayList<DeviceSelectListItem>();
	/**
	 * Every row that can be shown: each camera row followed by its channel rows. Expanding
	 * searches this list for a row's children, so it must be filled before any click.
	 */
	private ArrayList<DeviceSelectListItem> child = new ArrayList<DeviceSelectListItem>();
	private TreeViewAdapter treeViewAdapter = null;	
	/**
	 * Read from the starting intent and handed back unchanged in the result under the same key.
	 */
	public int mViewNumber = 0;
	private static final String TAG = "DeviceSelectActivity" ;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deviceselectlist);
		
		Bundle extras = getIntent().getExtras();
		mViewNumber = extras.getInt("view_number");
		
		initialData();
		treeViewAdapter = new TreeViewAdapter(this,
				R.layout.deviceselectitem, group);
		setListAdapter(treeViewAdapter);

		registerForContextMenu(getListView());
	}
	
	private void initialData() {
		// Running counter across all cameras, so channel rows get distinct ids; e.g. two cameras
		// with two streams each give ids 0-1 and 2-3.
		int nCount = 0;
     	for(int i=0; i<DeviceListActivity.DeviceList.size(); i++){
     		MyCamera camera = DeviceListActivity.CameraList.get(i);
     		String strTitle = camera.getName()+"["+ camera.getUID()+"]";           		
    		// The camera's UID is this row's id; its channel rows are built with the same UID so
    		// that expanding can find them.
    		DeviceSelectListItem groupItem = new DeviceSelectListItem(camera.getUID(), strTitle, false, true,
    				"00",  0, false);    	         			    		
    		group.add(groupItem);
    		child.add(groupItem);
     		int SupportedStreamSize = camera.getSupportedStream().length; //支持的通道数
     		for(int j=0; j<SupportedStreamSize; j++){
     			// Channels are shown counting from 1 while SetChannel keeps the 0-based index;
     			// e.g. stream 0 is titled channel 1 and returns camera_channel 0.
     			String strTitle2 = String.format("%s %d",this.getString(R.string.channel), j+1);
    			DeviceSelectListItem childItem = new DeviceSelectListItem(
    					String.valueOf(nCount++), strTitle2, true, false,
    					camera.getUID(), 1, false);    	
    			childItem.setCamera(camera);
    			childItem.SetChannel(j); // 记录child的通道    			
    			child.add(childItem);
     		}
     	}	
	}	
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// A row that reports no children is a leaf: its camera, channel and the view number go
		// back to the caller with RESULT_OK.
		if(group.get(position).isHasChild() == false){ // 点击了单个通道
			Bundle extras = new Bundle();
			extras.putString("dev_uid", group.get(position).camera.getUID());
			extras.putString("dev_uuid", group.get(position).camera.getUUID());
			extras.putInt("camera_channel", group.get(position).GetChannel());
			extras.putInt("view_number", mViewNumber);
			Intent intent = new Intent();									
			intent.putExtras(extras);
			setResult(RESULT_OK, intent);	
			finish();
		}
		
		// Expanding copies each row of child whose parent matches this row's id into group, one
		// level deeper and collapsed.
		if (group.get(position).isExpanded() == false) { //点打开树枝
			group.get(position).setExpanded(true);
			int Level = group.get(position).getLevel();
			int offset = 1;
			for (int i = 0; i < child.size(); i++) { 
				DeviceSelectListItem item = child.get(i);
				if (item.getParent() == group.get(position).getId()) {
					item.setLevel(Level + 1);
					item.setExpanded(false);
					Log.v(TAG,"group_add" + item.getTitle());
					// Inserts in child order right after the clicked row; offset keeps them
					// sequential, e.g. rows at position+1, position+2.
					group.add(position + offset, item);
					offset++;
				}
			}
			// Needed because group is changed in place; without it the list keeps drawing the old
			// rows.
			treeViewAdapter.notifyDataSetChanged();
		} else {	//点关闭树枝		
			// Collapsing removes the run of deeper rows just below, stopping at the first row at
			// the same or a lower level; e.g. a camera at 2 with channels at 3 and 4 and the next
			// camera at 5 loses rows 3 and 4.
			group.get(position).setExpanded(false);
			DeviceSelectListItem item = group.get(position);
			ArrayList<DeviceSelectListItem> group_temp = new ArrayList<DeviceSelectListItem>();
			for (int i = position + 1; i < group.size(); i++) {
				if (item.getLevel() < group.get(i).getLevel()) {
					group_temp.add(group.get(i));
				} else {
					break;
				}
			}
			group.removeAll(group_temp);
			treeViewAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Draws each row of the shared group list with its title, an indent by level and an icon that
	 * depends on whether it has children and is expanded.
	 */
	private class TreeViewAdapter extends ArrayAdapter<Object> {
		private LayoutInflater mInflater;
		private List<DeviceSelectListItem> mItemList;
		private Bitmap imgTreeClose;
		private Bitmap imgTreeOpen;
		private Bitmap imgCamera;
		
		public TreeViewAdapter(Context context, int textViewResourceId,
				List<DeviceSelectListItem> objects) {
			// The base adapter gets no objects; the count and the views come from mItemList, which
			// is the activity's group list itself, so changes show after notifyDataSetChanged.
			super(context, textViewResourceId);
			mInflater = LayoutInflater.from(context);
			mItemList = objects;
			// The three icons are decoded once here and reused for every row.
			imgTreeClose = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.tree_close);
			imgTreeOpen = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.tree_open);
			imgCamera = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.device);				
		}

		@Override
		public int getCount() {
			return mItemList.size();
		}

		@Override
		public Object getItem(int position) {
			return super.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return super.getItemId(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A row is inflated only when no recycled view is given; the ViewHolder stored as its
			// tag spares the findViewById lookups on reuse.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.deviceselectitem, null);
				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.deviceselectitemtext);
				holder.icon = (ImageView) convertView.findViewById(R.id.deviceselectitemicon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			int level = mItemList.get(position).getLevel();
			// The indent grows 25 pixels per level: a level 0 row gets 25, a level 1 row 50.
			holder.icon.setPadding(25 * (level + 1), holder.icon.getPaddingTop(), 0, 
					holder.icon.getPaddingBottom());
			holder.text.setText(mItemList.get(position).getTitle());
			// Rows with children show the closed or open branch icon by their expanded flag; rows
			// without children show the camera icon.
			if (mItemList.get(position).isHasChild() && mItemList.get(position).isExpanded() == false){
				holder.icon.setImageBitmap(imgTreeClose);
			} else if (mItemList.get(position).isHasChild() && mItemList.get(position).isExpanded()){
				holder.icon.setImageBitmap(imgTreeOpen);
			} else if (mItemList.get(position).isHasChild() == false){
				holder.icon.setImageBitmap(imgCamera);			
			}
			return convertView;
		}

	}	
	
	/**
	 * Holds a row's icon and text views and is kept as the row view's tag.
	 */
	class ViewHolder {
		ImageView icon;
		TextView text;
	}
}
