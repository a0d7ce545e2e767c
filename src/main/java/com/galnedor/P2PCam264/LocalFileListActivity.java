/*
 * Shows the entries of the directory given by the "record_path" extra and opens
 * LocalPlaybackActivity on the tapped one, passing its full path as "file_path". setRecordPath
 * fills RECORD_FILES with full paths in descending name order. The adapter, its delete action and
 * the click handler all index that one list by row position. Any change to the list must therefore
 * be followed by notifyDataSetChanged to keep rows and indices in step.
 */
package com.galnedor.P2PCam264;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.galnedor.P2PCamLive.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LocalFileListActivity extends Activity
{
	public static final String TAG = "LocalFileListActivity";
	private ListView mListView;
	private String recordPath;
	private FileAdpter mFileAdapter;
	private static final int DEFAULT_LIST_SIZE = 20;
	/**
	 * Shared by the click handler and FileAdpter; each element is recordPath + "/" + file name.
	 */
	final List<String> RECORD_FILES = new ArrayList<String>(DEFAULT_LIST_SIZE);
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		System.gc();

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// recordPath is kept in a field because getView strips its length plus one separator from
		// each entry to get the bare file name.
		recordPath= bundle.getString("record_path");
		Log.v(TAG, "recordPath =" +recordPath);
		setRecordPath(recordPath);
		setContentView(R.layout.localfilelist_view);
		mListView = (ListView) findViewById(R.id.lstLocalFileList);
		mFileAdapter = new FileAdpter(this);
		mListView.setAdapter(mFileAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View v, int position,long id) 
			{
				Intent intent = new Intent();
				// The row position indexes RECORD_FILES directly, which holds because getCount
				// returns that list's size.
				intent.putExtra("file_path", RECORD_FILES.get(position));
				intent.setClass(LocalFileListActivity.this, LocalPlaybackActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * Clears the list first so a repeated call never duplicates entries; a path that is not a
	 * listable directory leaves the list empty.
	 */
	public final synchronized void setRecordPath(String path) 
	{
		RECORD_FILES.clear();
		File fs = new File(path);
		String[] fileNames = fs.list();
		if(fileNames!=null&&fileNames.length>0){
			// Sorting ascending and then reversing yields descending name order; for example,
			// names a, c, b become c, b, a.
			Arrays.sort(fileNames);
			for (String item : fileNames) {
				RECORD_FILES.add(path+"/"+item);
			}		
			Collections.reverse(RECORD_FILES);
		}
		
	}
	
	public class FileAdpter extends BaseAdapter 
	{
		private Context mContext;
		private LayoutInflater mInflater;
		public FileAdpter(Context c) 
		{
			mContext = c;
			mInflater = LayoutInflater.from(c);
		}
		
		@Override
		public int getCount() 
		{
			return RECORD_FILES.size();
		}
		
		@Override
		public Object getItem(int position) 
		{
			return null;
		}
		
		@Override
		public long getItemId(int position) 
		{
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			if (convertView == null) 
			{
				convertView = mInflater.inflate(R.layout.localplaybacklistitem, null);
				viewHolder holder = new viewHolder();
				holder.tvTitle = (TextView)convertView.findViewById(R.id.localplaybackitem_text);
				holder.tvInfo = (TextView)convertView.findViewById(R.id.localplaybackitem_info);
				holder.check =(CheckBox)convertView.findViewById(R.id.localplaybackitem_delete);
				convertView.setTag(holder);
			}
			viewHolder holder = (viewHolder)convertView.getTag();
			String FullFilePath = RECORD_FILES.get(position);
			// Drops the directory and its slash: with recordPath "/r" and entry "/r/x.mp4",
			// substring(3) gives "x.mp4".
			String FileName = FullFilePath.substring(recordPath.length()+1);
			holder.tvTitle.setText(FileName);
			// Reads the fixed character ranges 4–8, 8–10, 10–12, 13–15, 15–17 and 17–19 of the
			// name, skipping character 12, and lays them out as date and time after the localized
			// label; a name shorter than 19 characters makes substring throw.
			String info = String.format("%s:%s-%s-%s %s:%s:%s",
						getString(R.string.time), 
						FileName.substring(4, 8),
						FileName.substring(8, 10), 
						FileName.substring(10, 12),
						FileName.substring(13, 15),
						FileName.substring(15, 17),
						FileName.substring(17, 19));
			holder.tvInfo.setText(info);			
			// Ticking a row's box deletes its recording.
			holder.check.setChecked(false);
			// A fresh listener is set on every bind, replacing the one from the row's previous
			// use, so the box acts on the position currently shown.
			holder.check.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					deleteReordAtPosition(position);
				}
			});
			return convertView;
		}
		
        /**
         * Deletes the file, then drops its entry whether or not the delete succeeded, and redraws
         * so later rows shift up by one; the return value reports only the file deletion.
         */
        public final boolean deleteReordAtPosition(int pos)
        {
    		File file = new File(RECORD_FILES.get(pos));
    		boolean result = file.delete();
    		RECORD_FILES.remove(pos);
    		this.notifyDataSetChanged();
    		return result;
        }
	}
	
	public class viewHolder 
	{
		public TextView tvTitle;
		public TextView tvInfo;
		public CheckBox check;
	}
}
