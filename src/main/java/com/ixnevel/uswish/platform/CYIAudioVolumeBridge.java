package com.ixnevel.uswish.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/** Reports information out of the audio volume to the system. */
public class CYIAudioVolumeBridge extends BroadcastReceiver {


    /**
     * fValue is a fraction of the music stream's maximum, and the product is truncated: 0.5 with
     * a maximum of 15 sets 7. The system volume UI is shown on each call.
     */
    public static void adjustVolume(float fValue, Context context) {
         AudioManager manager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
         int maxVolume = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
         int value = (int) (maxVolume*fValue);
         manager.setStreamVolume(AudioManager.STREAM_MUSIC, value, AudioManager.FLAG_SHOW_UI);
    }

    public static float getVolume(Context context) {
        float fPer = 0.0f;

        AudioManager manager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        float maxVolume = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float currentVolume = manager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // Current volume as a fraction of the maximum: 7 of 15 gives about 0.467.
        fPer = currentVolume/maxVolume;

        return fPer;
    }

    public static void setMute(boolean mute, Context context) {
        AudioManager manager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        manager.setStreamMute(AudioManager.STREAM_MUSIC, mute);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int nVolume =  intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", -1);
        int nVolumeOld = intent.getIntExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", -1);
		// Both extras default to -1, so a broadcast without a new value is dropped, and an
		// unchanged value is not forwarded.
		if(nVolume >= 0) {
			if(nVolume != nVolumeOld) {
				nativeVolumeChangedEvent(nVolume);
			}
		}
    }

    private native void nativeVolumeChangedEvent(int nVolume);
}
