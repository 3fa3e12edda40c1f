/*
 * Stand-in for the player SDK's MediaPlayer (not served by any registry here): only the members
 * the app calls. See DefaultMediaPlayer for what it does.
 */
package com.adobe.mediacore;

import android.view.View;

import com.adobe.mediacore.metadata.TimedMetadata;
import com.adobe.mediacore.qos.LoadInfo;

/**
 * This stub declares only some of the SDK player's members, so code built against it can call
 * nothing beyond these.
 */
public interface MediaPlayer {

    enum Event {PLAYBACK, QOS}

    enum PlayerState {IDLE, INITIALIZED, PREPARING, PREPARED, READY, PLAYING, PAUSED, COMPLETE, ERROR, RELEASED}

    enum Visibility {VISIBLE, INVISIBLE}

    interface EventListener {
    }

    interface PlaybackEventListener extends EventListener {
        void onPrepared();
        void onUpdated();
        void onSizeAvailable(long width, long height);
        void onPlayStart();
        void onPlayComplete();
        void onRateSelected(float requestedPlaybackRate);
        void onRatePlaying(float playbackRate);
        void onTimelineUpdated();
        void onProfileChanged(long profile, long time);
        void onReplaceMediaPlayerItem();
        void onTimedMetadata(TimedMetadata metadata);
        void onStateChanged(PlayerState state, MediaPlayerNotification notification);
    }

    interface QOSEventListener extends EventListener {
        void onSeekStart();
        void onSeekComplete(long waitTime);
        void onLoadInfo(LoadInfo info);
        void onBufferStart();
        void onBufferComplete();
        void onOperationFailed(MediaPlayerNotification.Warning warning);
    }

    void addEventListener(Event event, EventListener listener);
    void removeEventListener(Event event, EventListener listener);
    PlayerState getStatus();
    View getView();
    MediaPlayerItem getCurrentItem();
    long getCurrentTime();
    void setABRControlParameters(ABRControlParameters parameters);
    void replaceCurrentItem(MediaResource resource);
    void prepareToPlay();
    void prepareToPlay(long position);
    void play();
    void pause();
    void seek(long position);
    void reset();
    void release();
    void setCCVisibility(Visibility visibility);
}
