package com.galnedor.P2PCam264;

public interface FilePlaybackInterface {
	/**
	 * framerate receives the playpos value from FileDisplayOneFrame, not a frame rate.
	 */
	public void FilePlaybackCallback(int decode_handle, byte[] pixels, int width, int height, int framerate, int playposSecs);
}
