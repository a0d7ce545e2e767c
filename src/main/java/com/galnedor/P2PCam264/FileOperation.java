/*
 * Writes raw recording bytes to a timestamped .264 file in a per-device folder on external
 * storage. The constructor builds the folder path, sets the channel and opens the file through
 * CreateFile, keeping the outcome in mState. WriteData then appends bytes and counts them until
 * Close releases the stream. WriteData does nothing when opening failed.
 */
package com.galnedor.P2PCam264;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class FileOperation {
	private static final String TAG = "FileOperation";
	
	/**
	 * Recordings go under external storage in galnedor/record/<uid>/.
	 */
	private String filepath = Environment.getExternalStorageDirectory() + "/galnedor/record/";
	/**
	 * Opened in append mode by CreateFile and used by WriteData and Close.
	 */
	FileOutputStream out = null;
	boolean mState = false;
	/**
	 * Counts only the bytes written through this instance, not the size on disk, since an existing
	 * file is appended to.
	 */
	int nFileLen = 0;
	public int nChannel = 0;

	public FileOperation(String dev_uid, int channel) {
		filepath += dev_uid+"/";
		Log.v(TAG,"filepath =" + filepath);
		// 文件名中包含通道号，需在创建文件前设置
		nChannel = channel;
		if(CreateFile(filepath)==false){
			Log.v(TAG,"create file failed");
			mState = false;
		}
		else{
			mState = true;
		}
	}

	/**
	 * The parameter hides the field, so the appended file name stays local and the field keeps
	 * only the folder path.
	 */
	public boolean CreateFile(String filepath){
		boolean state = false;
		File destDir = new File(filepath);
		if (!destDir.exists()) {
			destDir.mkdirs();
		}
		// File names have one-second resolution, so two recordings on one channel within the same
		// second share a name; the later one is appended to the earlier.
		filepath += getFileNameWithTime();// 目录路径+按时间生成的文件名
		File destfile = new File(filepath);
		if(destfile.exists() == false){
			try {
				destfile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return state;
			}
		}
		if(destDir.exists()){
			try {
				out = new FileOutputStream(filepath, true);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return state;
			}
			if(out!=null)
				state = true;
		}
		return state;
	}

	public int GetFileLen() { // 获取文件大小
		return nFileLen;
	}
	
	public void WriteData(byte[] pData, int len) {
		if (!mState)
			return;
		try {
			out.write(pData, 0, len);
			// The count grows only after a write succeeds; a failed write is logged and not
			// counted.
			nFileLen += len;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void Close() {
		if (this.out != null) {
			try {
				this.out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private String getFileNameWithTime() {// 采用时间来创建文件名
		Calendar nowTime = Calendar.getInstance();
		int mYear = nowTime.get(Calendar.YEAR);
		// Calendar months start at 0, hence the +1; e.g. March reads as 2 and is written as 03.
		int mMonth = nowTime.get(Calendar.MONTH) + 1;
		int mDay = nowTime.get(Calendar.DAY_OF_MONTH);
		int mHour = nowTime.get(Calendar.HOUR_OF_DAY);
		int mMinute = nowTime.get(Calendar.MINUTE);
		int mSec = nowTime.get(Calendar.SECOND);
		// Example: channel 0 on 2024-03-05 14:07:09 gives REC_20240305_140709_CH01.264.
		return String.format("REC_%04d%02d%02d_%02d%02d%02d_CH%02d.264",
				mYear, mMonth, mDay, mHour, mMinute, mSec, (nChannel + 1));
	}
}
