package com.ixnevel.uswish;

import com.adobe.mediacore.MediaPlayer;
import com.akamai.android.analytics.AnalyticsCallBacks;

/**
 * Answers the media analytics plugin's questions about the stream from the video URL and the
 * media player that CYIGladiatorActivity hands it.
 */
public class AKAMediaAnalyticsCallBackHandler implements AnalyticsCallBacks {

	private String mVideoURL = "";
	private MediaPlayer mMediaPlayer = null;

	public void setVideoURL(String videoURL) {
		mVideoURL = videoURL;
	}

	public void setMediaPlayer(MediaPlayer mediaPlayer) {
		mMediaPlayer = mediaPlayer;
	}

	@Override
	public String streamURL() {
		return mVideoURL;
	}

	/**
	 * The player's position in seconds, or 0 without a player.
	 */
	@Override
	public float streamHeadPosition() {
		return mMediaPlayer == null ? 0 : mMediaPlayer.getCurrentTime() / 1000f;
	}
}
