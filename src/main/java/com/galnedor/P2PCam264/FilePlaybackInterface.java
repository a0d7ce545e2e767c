package com.galnedor.P2PCam264;

public interface FilePlaybackInterface {
	/**
	 * reportType says what the call reports in playposSecs: 1 the total length, 2 the current
	 * position, 3 the end of playback.
	 */
	public void FilePlaybackCallback(int decode_handle, byte[] pixels, int width, int height, int reportType, int playposSecs);
}
