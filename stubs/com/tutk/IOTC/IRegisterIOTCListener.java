// Replacement for the P2P camera library, written for this project.
// It works on a stand-in camera kept in stubs/devices (see Camera).
package com.tutk.IOTC;

import android.graphics.Bitmap;

public interface IRegisterIOTCListener {
    void receiveFrameData(Camera camera, int avChannel, Bitmap bmp);

    void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm,
                          int frameCount, int incompleteFrameCount);

    void receiveSessionInfo(Camera camera, int resultCode);

    void receiveChannelInfo(Camera camera, int avChannel, int resultCode);

    void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data);

    void receiveOriginalFrameData(Camera camera, int avChannel, byte[] framehead, int headlen,
                                  byte[] data, int dataLen);

    void receiveRGBData(Camera camera, int avChannel, byte[] RGBData, int nWidth, int nHeight);
}
