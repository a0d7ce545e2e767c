package com.galnedor.P2PCam264;

import android.graphics.Bitmap;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

/**
 * A camera of the device list: the library's Camera with the user's name, UID and UUID, and the
 * streams that the camera reports in its answer to the supported stream request.
 */
public class MyCamera extends Camera implements IRegisterIOTCListener {
	private String mName;
	private String mUID;
	private String mUUID;
	private String mAccount;
	private String mPassword;
	private int[] mStreams = new int[0];

	public MyCamera(String name, String uid, String uuid, String account, String password) {
		mName = name;
		mUID = uid;
		mUUID = uuid;
		mAccount = account;
		mPassword = password;
		registerIOTCListener(this);
	}

	public String getName() {
		return mName;
	}

	/** Always the same String object: DeviceSelectActivity matches its rows with ==. */
	public String getUID() {
		return mUID;
	}

	public String getUUID() {
		return mUUID;
	}

	/** Connects, opens channel 0 with the view account and asks for the camera's streams. */
	public void connect() {
		connect(mUID);
		start(0, mAccount, mPassword);
		sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_REQ,
				AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
	}

	/** The channels of the camera's streams; empty until the camera has answered. */
	public int[] getSupportedStream() {
		return mStreams;
	}

	public boolean getMultiStreamSupported(int channel) {
		return mStreams.length > 1;
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
		if (avIOCtrlMsgType != AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_RESP) {
			return;
		}
		// A little-endian count, then four bytes a stream: its index and its channel.
		int count = (data[0] & 0xFF) | (data[1] & 0xFF) << 8 | (data[2] & 0xFF) << 16 | (data[3] & 0xFF) << 24;
		int[] streams = new int[count];
		for (int i = 0; i < count; i++) {
			streams[i] = (data[6 + 4 * i] & 0xFF) | (data[7 + 4 * i] & 0xFF) << 8;
		}
		mStreams = streams;
	}

	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {}
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {}
	public void receiveSessionInfo(Camera camera, int resultCode) {}
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {}
	public void receiveOriginalFrameData(Camera camera, int avChannel, byte[] framehead, int headlen, byte[] data, int dataLen) {}
	public void receiveRGBData(Camera camera, int avChannel, byte[] RGBData, int nWidth, int nHeight) {}
}
