/*
 * Connects Java to native file playback. The native methods open a file decoder, then start, stop,
 * pause, seek, set the speed, mute and close it by the returned index. FileDisplayOneFrame passes
 * decoded frames on to a registered FilePlaybackInterface.
 */
package com.galnedor.P2PCam264;

public class FilePlayer {
	private final int FRAMETYPE_NONE = 0;
	private final int FRAMETYPE_I = 1;
	private final int FRAMETYPE_P = 2;	
	private final int FRAMETYPE_VIDEO = 3;
	private final int FRAMETYPE_A = 4;
	private static final String TAG = "FilePlayer";
	
	public FilePlaybackInterface fc = null;
	public FilePlayer(){
	}
	
	public byte[] mPixels;
	public byte[] mAudio =  new byte[4096];
	// fc未设置时不回调，避免空指针异常
	public void FileDisplayOneFrame(int userData, int nFrameType, int nStatus, int nLen, int nWidth, int nHeight, int reportType, int playposSecs){
		// Only I, P and none frame types get through; the video and audio types are dropped. The
		// decode handle is always reported as 0 and mPixels is passed as it stands.
		if ((nFrameType != FRAMETYPE_I && nFrameType != FRAMETYPE_P && nFrameType != FRAMETYPE_NONE) || fc == null)
			return;
		
		fc.FilePlaybackCallback(0, mPixels, nWidth, nHeight, reportType, playposSecs);
	}
	public void SetFilePlaybackInterface(FilePlaybackInterface FilePlayback)
	{
		fc = FilePlayback;
	}
	
	public native int AVOpenFileDecoder(byte[] filename);
	public native int AVStartFilePlay(int fileDecodeIndex);
	public native int AVStopFilePlay(int fileDecodeIndex);
	public native int AVFileSetSpeed(int fileDecodeIndex,  int speed);
	public native int AVCloseFileDecoder(int fileDecodeIndex);
	public native int AVFilePause(int fileDecodeIndex, int isPause);
	public native int AVFileSeekPos(int fileDecodeIndex, int timePos);
    public native int AVFileSetMute(int fileDecodeIndex, int isMute);

	static {
		// Loaded when the class is first initialized, ffmpeg before FilePlayer, so the native
		// methods are bound before any call.
		System.loadLibrary("ffmpeg");		
		System.loadLibrary("FilePlayer");		
	}
}
