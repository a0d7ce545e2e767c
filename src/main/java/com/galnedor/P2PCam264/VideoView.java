/*
 * Follows one camera channel at a time: attachCamera stores the camera and channel and registers
 * as listener, receiveFrameData shows only frames from that camera and channel, and deattachCamera
 * unregisters and empties the view.
 */
package com.galnedor.P2PCam264;

import android.content.Context;
import android.graphics.Bitmap;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

/**
 * A live view monitor: shows each frame of the attached camera's channel.
 */
public class VideoView extends SingleMonitor implements IRegisterIOTCListener {
	private Camera mCamera;
	private int mChannel;

	public VideoView(Context context) {
		super(context);
	}

	/**
	 * A camera attached earlier stays registered, but its frames fail the identity check in
	 * receiveFrameData once mCamera refers to the new camera.
	 */
	public void attachCamera(Camera camera, int channel) {
		mCamera = camera;
		mChannel = channel;
		camera.registerIOTCListener(this);
	}

	public void deattachCamera() {
		if (mCamera != null) {
			mCamera.unregisterIOTCListener(this);
			mCamera = null;
		}
		// Runs even when nothing was attached, so any last frame is cleared.
		show(null);
	}

	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
		// The camera is matched by identity, so only frames from this exact object pass.
		if (camera == mCamera && avChannel == mChannel) {
			show(bmp);
		}
	}

	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {}
	public void receiveSessionInfo(Camera camera, int resultCode) {}
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {}
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {}
	public void receiveOriginalFrameData(Camera camera, int avChannel, byte[] framehead, int headlen, byte[] data, int dataLen) {}
	public void receiveRGBData(Camera camera, int avChannel, byte[] RGBData, int nWidth, int nHeight) {}
}
