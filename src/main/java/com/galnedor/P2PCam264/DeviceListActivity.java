/*
 * Keeps the shared camera lists and the add form of the device tab. addDevice reads the form,
 * appends a DeviceInfo and a MyCamera at the same index of the two static lists, registers this
 * activity as listener and connects. Session and channel results from any registered camera go
 * through showStatus, which finds the camera's index in CameraList, writes the status text into
 * the DeviceInfo at that index and refreshes the list on the UI thread. The activity registers
 * with each camera already listed in onCreate and unregisters from each in onDestroy, so a
 * destroyed tab stops receiving callbacks.
 */
package com.galnedor.P2PCam264;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.galnedor.P2PCamLive.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The device tab: lists the cameras with their connection status and adds new ones. DeviceList
 * and CameraList are shared by every tab and always have the same length and order.
 */
public class DeviceListActivity extends Activity implements IRegisterIOTCListener {
	/**
	 * Static so that other tabs read the same cameras; an index into DeviceList names the same
	 * camera in CameraList, and showStatus relies on that.
	 */
	public static List<DeviceInfo> DeviceList = new ArrayList<DeviceInfo>();
	public static List<MyCamera> CameraList = new ArrayList<MyCamera>();

	private EditText edtNickName;
	private EditText edtUID;
	private EditText edtViewAccount;
	private EditText edtViewPassword;
	private DeviceListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.devicelist);
		edtNickName = (EditText) findViewById(R.id.edtNickName);
		edtUID = (EditText) findViewById(R.id.edtUID);
		edtViewAccount = (EditText) findViewById(R.id.edtViewAccount);
		edtViewPassword = (EditText) findViewById(R.id.edtViewPassword);
		adapter = new DeviceListAdapter(this);
		((ListView) findViewById(R.id.lstDeviceList)).setAdapter(adapter);
		// Cameras already in the shared list get this activity as listener too, so their status
		// rows keep updating.
		for (MyCamera camera : CameraList) {
			camera.registerIOTCListener(this);
		}
		findViewById(R.id.btnAdd).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addDevice();
			}
		});
	}

	private void addDevice() {
		// Only the UID is trimmed and required: a UID of only spaces becomes empty and is refused
		// with a toast before either list grows. Name, account and password are kept as typed,
		// even when empty.
		String uid = edtUID.getText().toString().trim();
		if (uid.length() == 0) {
			Toast.makeText(this, getText(R.string.tips_uid_empty), Toast.LENGTH_SHORT).show();
			return;
		}
		String name = edtNickName.getText().toString();
		String account = edtViewAccount.getText().toString();
		String password = edtViewPassword.getText().toString();
		// A new random UUID for each added camera, stored in both the DeviceInfo and the MyCamera.
		String uuid = UUID.randomUUID().toString();
		// Status starts empty, so the row shows the UID and two trailing spaces until the first
		// callback arrives.
		DeviceList.add(new DeviceInfo(uuid, name, uid, account, password, "", 0));
		MyCamera camera = new MyCamera(name, uid, uuid, account, password);
		CameraList.add(camera);
		adapter.notifyDataSetChanged();
		// Registered before connect, so results raised while connecting reach showStatus.
		camera.registerIOTCListener(this);
		camera.connect();
	}

	@Override
	protected void onDestroy() {
		for (MyCamera camera : CameraList) {
			camera.unregisterIOTCListener(this);
		}
		super.onDestroy();
	}

	/** Shows the result code of a session or channel as the camera's status. */
	private void showStatus(final Camera camera, final int resultCode) {
		// The mapping and the list change run inside this runnable on the UI thread, whatever
		// thread the callback came on.
		runOnUiThread(new Runnable() {
			public void run() {
				int text;
				// For example, resultCode 2 picks connstus_connected; any code outside 1 to 5,
				// including 0 or a negative one, shows connstus_connection_failed.
				switch (resultCode) {
					case 1: text = R.string.connstus_connecting; break;
					case 2: text = R.string.connstus_connected; break;
					case 3: text = R.string.connstus_disconnect; break;
					case 4: text = R.string.connstus_unknown_device; break;
					case 5: text = R.string.connstus_wrong_password; break;
					default: text = R.string.connstus_connection_failed; break;
				}
				// A camera that is no longer in CameraList gives -1 and is ignored, so a late
				// callback after the lists are cleared changes nothing.
				int i = CameraList.indexOf(camera);
				if (i >= 0) {
					DeviceList.get(i).Status = getText(text).toString();
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	public void receiveSessionInfo(Camera camera, int resultCode) {
		showStatus(camera, resultCode);
	}

	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
		// Channel results use the same code table as session results and the channel number is
		// dropped, so whichever callback came last sets the row.
		showStatus(camera, resultCode);
	}

	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {}
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {}
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {}
	public void receiveOriginalFrameData(Camera camera, int avChannel, byte[] framehead, int headlen, byte[] data, int dataLen) {}
	public void receiveRGBData(Camera camera, int avChannel, byte[] RGBData, int nWidth, int nHeight) {}

	/**
	 * Adapter over DeviceList: row ids are positions, and a recycled row gets its title and info
	 * text rewritten by each getView.
	 */
	private class DeviceListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public DeviceListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return DeviceList.size();
		}

		public Object getItem(int position) {
			return DeviceList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.simple_device_list, null);
			}
			DeviceInfo dev = DeviceList.get(position);
			((TextView) convertView.findViewById(R.id.title)).setText(dev.NickName);
			((TextView) convertView.findViewById(R.id.info)).setText(dev.UID + "  " + dev.Status);
			return convertView;
		}
	}
}
