/*
 * Stand-in for the player SDK's media player (not served by any registry here). It renders no
 * video; it does the player's bookkeeping from what it is given: it reads the HLS master playlist
 * and the played variant's media playlist, keeps the state, the position (advancing with
 * android.os.SystemClock while playing) and the duration, and reports every change to its
 * listeners on the main looper, after the call that caused it returns.
 */
package com.adobe.mediacore;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import com.adobe.mediacore.info.AudioTrack;
import com.adobe.mediacore.info.Profile;
import com.adobe.mediacore.metadata.Metadata;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DefaultMediaPlayer implements MediaPlayer {
    private static final String TAG = "DefaultMediaPlayer";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final View mView;
    private final List<PlaybackEventListener> mPlaybackListeners = new CopyOnWriteArrayList<PlaybackEventListener>();
    private final List<QOSEventListener> mQosListeners = new CopyOnWriteArrayList<QOSEventListener>();
    private final Runnable mCompletion = new Runnable() {
        @Override
        public void run() {
            mPosition = mDuration;
            setState(PlayerState.COMPLETE, null);
        }
    };

    private volatile PlayerState mState = PlayerState.IDLE;
    private ABRControlParameters mAbrParameters;
    private volatile MediaPlayerItem mItem;
    private volatile Profile mPlayedProfile;
    private long mDuration;
    private volatile long mPosition;
    private volatile long mPlayingSince;
    private long mTimeToLoad;
    private long mPrepareStartedAt;
    private long mTimeToStart;
    private Visibility mCCVisibility = Visibility.INVISIBLE;

    private DefaultMediaPlayer(Context context) {
        mView = new View(context);
    }

    public static MediaPlayer create(Context context) {
        return new DefaultMediaPlayer(context);
    }

    @Override
    public void addEventListener(Event event, EventListener listener) {
        if (event == Event.PLAYBACK) {
            mPlaybackListeners.add((PlaybackEventListener) listener);
        } else {
            mQosListeners.add((QOSEventListener) listener);
        }
    }

    @Override
    public void removeEventListener(Event event, EventListener listener) {
        (event == Event.PLAYBACK ? mPlaybackListeners : mQosListeners).remove(listener);
    }

    @Override
    public PlayerState getStatus() {
        return mState;
    }

    @Override
    public View getView() {
        return mView;
    }

    @Override
    public MediaPlayerItem getCurrentItem() {
        return mItem;
    }

    @Override
    public long getCurrentTime() {
        if (mState != PlayerState.PLAYING) {
            return mPosition;
        }
        return Math.min(mDuration, mPosition + SystemClock.uptimeMillis() - mPlayingSince);
    }

    @Override
    public void setABRControlParameters(ABRControlParameters parameters) {
        mAbrParameters = parameters;
    }

    @Override
    public void replaceCurrentItem(MediaResource resource) {
        long started = SystemClock.uptimeMillis();
        try {
            URL master = new URL(resource.getUrl());
            List<Profile> profiles = new ArrayList<Profile>();
            AudioTrack audioTrack = new AudioTrack("default", "und");
            String streamInfo = null;
            for (String line : readLines(master)) {
                if (line.startsWith("#EXT-X-STREAM-INF:")) {
                    streamInfo = line;
                } else if (line.startsWith("#EXT-X-MEDIA:") && "AUDIO".equals(attribute(line, "TYPE"))) {
                    audioTrack = new AudioTrack(attribute(line, "NAME"), attribute(line, "LANGUAGE"));
                } else if (streamInfo != null && !line.isEmpty() && !line.startsWith("#")) {
                    String resolution = attribute(streamInfo, "RESOLUTION");
                    String frameRate = attribute(streamInfo, "FRAME-RATE");
                    String[] size = resolution == null ? new String[]{"0", "0"} : resolution.split("x");
                    profiles.add(new Profile(Long.parseLong(attribute(streamInfo, "BANDWIDTH")),
                            Integer.parseInt(size[0]), Integer.parseInt(size[1]),
                            frameRate == null ? 0 : Float.parseFloat(frameRate), new URL(master, line).toString()));
                    streamInfo = null;
                }
            }
            if (profiles.isEmpty()) {
                fail(MediaPlayerNotification.Code.NO_PLAYABLE_PROFILE, "No variant in playlist " + master, "2", null);
                return;
            }
            mPlayedProfile = selectProfile(profiles);
            mDuration = 0;
            for (String line : readLines(new URL(mPlayedProfile.getUri()))) {
                if (line.startsWith("#EXTINF:")) {
                    mDuration += (long) (Double.parseDouble(line.substring(8).split(",")[0]) * 1000);
                }
            }
            mItem = new MediaPlayerItem(profiles, audioTrack);
            mPosition = 0;
            mTimeToLoad = SystemClock.uptimeMillis() - started;
            Log.i(TAG, "Loaded " + master + ": " + profiles.size() + " profiles, playing " + mPlayedProfile.getBitrate()
                    + " bps, duration " + mDuration + " ms");
            setState(PlayerState.INITIALIZED, null);
        } catch (HttpStatusException e) {
            fail(MediaPlayerNotification.Code.PLAYLIST_LOAD_FAILED, "Cannot read playlist: " + e.getMessage(), "1", Integer.toString(e.mStatus));
        } catch (IOException | RuntimeException e) {
            fail(MediaPlayerNotification.Code.PLAYLIST_LOAD_FAILED, "Cannot read playlist: " + e, "1", null);
        }
    }

    @Override
    public void prepareToPlay() {
        prepareToPlay(0);
    }

    @Override
    public void prepareToPlay(long position) {
        mPrepareStartedAt = SystemClock.uptimeMillis();
        mPosition = position;
        setState(PlayerState.PREPARING, null);
        qos(l -> l.onBufferStart());
        qos(l -> l.onBufferComplete());
        final Profile profile = mPlayedProfile;
        if (profile != null) {
            playback(l -> l.onSizeAvailable(profile.getWidth(), profile.getHeight()));
        }
        setState(PlayerState.PREPARED, null);
    }

    @Override
    public void play() {
        if (mState != PlayerState.PAUSED) {
            mTimeToStart = SystemClock.uptimeMillis() - mPrepareStartedAt;
        }
        mPlayingSince = SystemClock.uptimeMillis();
        setState(PlayerState.PLAYING, null);
        scheduleCompletion();
    }

    @Override
    public void pause() {
        mPosition = getCurrentTime();
        mHandler.removeCallbacks(mCompletion);
        setState(PlayerState.PAUSED, null);
    }

    @Override
    public void seek(long position) {
        qos(l -> l.onSeekStart());
        mPosition = Math.max(0, Math.min(position, mDuration));
        mPlayingSince = SystemClock.uptimeMillis();
        if (mState == PlayerState.PLAYING) {
            scheduleCompletion();
        }
        qos(l -> l.onSeekComplete(0));
    }

    @Override
    public void reset() {
        mHandler.removeCallbacks(mCompletion);
        mItem = null;
        mPlayedProfile = null;
        mPosition = 0;
        setState(PlayerState.IDLE, null);
    }

    @Override
    public void release() {
        mHandler.removeCallbacks(mCompletion);
        setState(PlayerState.RELEASED, null);
        mPlaybackListeners.clear();
        mQosListeners.clear();
    }

    @Override
    public void setCCVisibility(Visibility visibility) {
        mCCVisibility = visibility;
        Log.i(TAG, "Closed captions " + visibility);
    }

    /** The played variant, for the QOS provider. */
    public Profile getPlayedProfile() {
        return mPlayedProfile;
    }

    public long getTimeToLoad() {
        return mTimeToLoad;
    }

    public long getTimeToStart() {
        return mTimeToStart;
    }

    /** Completes the item when the play head reaches the duration. */
    private void scheduleCompletion() {
        mHandler.removeCallbacks(mCompletion);
        mHandler.postDelayed(mCompletion, Math.max(0, mDuration - mPosition));
    }

    /** The highest variant within the ABR maximum, or the lowest one when none fits. */
    private Profile selectProfile(List<Profile> profiles) {
        // One variant is picked once per item and never switched, unlike an adaptive player; e.g.
        // variants of 800000, 1400000 and 2500000 bps with a maximum of 1500000 give 1400000, and
        // a maximum of 500000 gives 800000.
        long max = mAbrParameters == null ? Long.MAX_VALUE : mAbrParameters.getMaxBitRate();
        Profile best = null;
        Profile lowest = profiles.get(0);
        for (Profile profile : profiles) {
            if (profile.getBitrate() <= max && (best == null || profile.getBitrate() > best.getBitrate())) {
                best = profile;
            }
            if (profile.getBitrate() < lowest.getBitrate()) {
                lowest = profile;
            }
        }
        return best != null ? best : lowest;
    }

    private void fail(MediaPlayerNotification.Code code, String description, String nativeCode, String subCode) {
        Metadata metadata = new Metadata();
        metadata.setValue("NATIVE_ERROR_CODE", nativeCode);
        if (subCode != null) {
            metadata.setValue("NATIVE_SUBERROR_CODE", subCode);
        }
        Log.e(TAG, description);
        setState(PlayerState.ERROR, new MediaPlayerNotification(code, description, metadata));
    }

    private void setState(final PlayerState state, final MediaPlayerNotification notification) {
        mState = state;
        playback(l -> l.onStateChanged(state, notification));
    }

    private void playback(final Consumer<PlaybackEventListener> call) {
        mHandler.post(() -> mPlaybackListeners.forEach(call));
    }

    private void qos(final Consumer<QOSEventListener> call) {
        mHandler.post(() -> mQosListeners.forEach(call));
    }

    private static String attribute(String line, String name) {
        Matcher m = Pattern.compile("[:,]" + Pattern.quote(name) + "=(\"([^\"]*)\"|[^,]*)").matcher(line);
        if (!m.find()) {
            return null;
        }
        return m.group(2) != null ? m.group(2) : m.group(1);
    }

    private static List<String> readLines(URL url) throws IOException {
        URLConnection connection = url.openConnection();
        if (connection instanceof HttpURLConnection) {
            int status = ((HttpURLConnection) connection).getResponseCode();
            if (status >= 400) {
                throw new HttpStatusException(url, status);
            }
        }
        List<String> lines = new ArrayList<String>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                lines.add(line.trim());
            }
        }
        return lines;
    }

    private static class HttpStatusException extends IOException {
        final int mStatus;

        HttpStatusException(URL url, int status) {
            super("HTTP " + status + " for " + url);
            mStatus = status;
        }
    }
}
