/*
 * Drives the activity's cast manager through reflection, against a MediaRouter whose devices come
 * from a system property written as comma-separated id=name pairs. startDiscovery sets the
 * property, starts the app and begins discovery. teardownCast runs _teardown for any manager still
 * held in cast and clears the property, so a test that tears the manager down itself sets cast to
 * null. The tests check what the engine hears: availability, devices going online and offline,
 * connection events, remote media state, volume and text messages.
 */
package com.ixnevel.uswish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.support.v7.media.MediaRouter;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Collection;

/** Discovery, connection, remote media, volume and messages through the app's cast manager. */
public class CastTest extends EngineTestBase {
    /**
     * Non-null while a manager still needs _teardown in teardownCast.
     */
    private Object cast;

    private Object startDiscovery(String devices) {
        // Lists the devices the router reports, for example tv1=Living Room,tv2=Kitchen for two
        // devices.
        System.setProperty(MediaRouter.DEVICES_PROPERTY, devices);
        startApp();
        cast = field(activity, "mGoogleCastManager");
        call(cast, "_startDiscovery", "APPID", "urn:x-cast:test");
        return cast;
    }

    @After
    public void teardownCast() {
        if (cast != null) {
            call(cast, "_teardown");
            idle();
        }
        System.clearProperty(MediaRouter.DEVICES_PROPERTY);
    }

    private boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Also matches the toString of an attached throwable, which is how a
            // NoConnectionException logged with an exception is found.
            if (item.msg.contains(text) || (item.throwable != null && item.throwable.toString().contains(text))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void discoveryReportsEachDeviceOnceAndIgnoresARepeatedStart() {
        // Each device is reported online exactly once, with the description "Cast device "
        // followed by its name.
        startDiscovery("tv1=Living Room,tv2=Kitchen");
        assertTrue(said("nativeOnCastAvailabilityChanged(true)"));
        assertEquals(1, count("nativeNotifyOnline(\"tv1\", \"Living Room\", \"Cast device Living Room\")"));
        assertEquals(1, count("nativeNotifyOnline(\"tv2\", \"Kitchen\", \"Cast device Kitchen\")"));

        // While discovery runs, a device joins and another leaves.
        System.setProperty(MediaRouter.DEVICES_PROPERTY, "tv1=Living Room,tv3=Patio");
        waitFor("nativeNotifyOnline(\"tv3\", \"Patio\", \"Cast device Patio\")");
        waitFor("nativeNotifyOffline(\"tv2\")");

        clearEngine();
        // A second start while discovery runs reports nothing. Only a start after _stopDiscovery
        // announces availability again.
        call(cast, "_startDiscovery", "APPID", "urn:x-cast:test");
        assertTrue(engine().stream().noneMatch(line -> line.startsWith("nativeNotifyOnline") || line.startsWith("nativeOnCast")));
        call(cast, "_stopDiscovery");
        call(cast, "_startDiscovery", "APPID", "urn:x-cast:test");
        assertTrue(said("nativeOnCastAvailabilityChanged(true)"));

        // After a restart, _teardown leaves no router callback behind to report devices.
        call(cast, "_teardown");
        idle();
        cast = null;
        // Three idle seconds follow with no devices listed. A router callback left behind would
        // report tv1 and tv3 offline, so the check expects no offline line.
        assertTrue(((Collection<?>) field(MediaRouter.getInstance(activity), "mCallbacks")).isEmpty());
        clearEngine();
        System.setProperty(MediaRouter.DEVICES_PROPERTY, "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(said("nativeNotifyOffline"));
    }

    @Test
    public void withoutDevicesCastIsUnavailable() {
        System.setProperty(MediaRouter.DEVICES_PROPERTY, "");
        startApp();
        cast = field(activity, "mGoogleCastManager");
        // A teardown before any discovery has no router callback to remove.
        call(cast, "_teardown");
        call(cast, "_startDiscovery", "APPID", "urn:x-cast:test");
        // With an empty device list, discovery reports availability false and no device online.
        assertTrue(said("nativeOnCastAvailabilityChanged(false)"));
        assertFalse(said("nativeNotifyOnline"));
    }

    @Test
    public void connectionLaunchesTheApplicationAndEveryConnectionEventReachesTheEngine() {
        startDiscovery("tv1=Living Room,tv2=Kitchen");
        // The test expects "v2" to connect to Kitchen (tv2), while "none" connects nothing. A
        // successful connection also launches the application.
        call(cast, "_connectToDevice", "v2");
        assertTrue(said("nativeNotifyConnected(\"tv2\", \"Kitchen\")"));
        assertTrue(said("nativeNotifyApplicationLaunched()"));
        assertEquals(true, call(cast, "_isConnectedToApplication"));

        clearEngine();
        call(cast, "_connectToDevice", "none");
        assertFalse(said("nativeNotifyConnected"));
        // After _stopApplication, and again after _leaveApplication, _isConnectedToApplication is
        // false.
        call(cast, "_stopApplication");
        assertEquals(false, call(cast, "_isConnectedToApplication"));
        call(cast, "_connectToDevice", "tv1");
        call(cast, "_leaveApplication");
        assertEquals(false, call(cast, "_isConnectedToApplication"));

        // The consumer's callbacks are invoked directly. The failure is reported with the
        // connected device tv1 and ConnectionResult's string form.
        VideoCastConsumer consumer = (VideoCastConsumer) field(cast, "mCastConsumer");
        consumer.onConnectionSuspended(2);
        consumer.onConnectivityRecovered();
        consumer.onConnectionFailed(new ConnectionResult(7));
        assertTrue(said("nativeNotifyConnectionSuspended(2)"));
        assertTrue(said("nativeNotifyConnectionRecovered()"));
        assertTrue(said("nativeNotifyConnectionFailed(\"tv1\", \"Living Room\", \"ConnectionResult{errorCode=7}\")"));

        call(cast, "_disconnectFromDevice");
        assertTrue(said("nativeNotifyDisconnected(\"tv1\")"));

        // Teardown must remove both the cast consumer and the router callback, or later devices
        // and events would still reach this manager.
        call(cast, "_teardown");
        assertFalse(((Collection<?>) field(VideoCastManager.getInstance(), "mConsumers")).contains(consumer));
        assertFalse(((Collection<?>) field(MediaRouter.getInstance(activity), "mCallbacks")).contains(field(cast, "mMediaRouterCallback")));
        cast = null;
    }

    @Test
    public void remoteMediaLoadsReportsPositionAndFollowsTheControls() {
        startDiscovery("tv1=Living Room");
        call(cast, "_connectToDevice", "tv1");
        // The arguments are title, content id, image, autoplay, start position 42, custom data,
        // and a JSON string that comes back in the channel update.
        call(cast, "_loadMedia", "Title", "content-1", "http://localhost/img.png", true, 42, "{\"k\":1}", "{\"g\":2}");
        assertTrue(said("nativeNotifyLoadMediaCompleted(2, 0, 1, 42)"));
        assertTrue(said("nativeNotifyMediaControlChannelUpdated(\"content-1\", 2, 0, 1, 42, \"{\"g\":2}\")"));
        waitFor("nativeNotifyStreamPositionUpdate(\"content-1\", ");

        call(cast, "_pause");
        // The leading numbers follow the controls: pause turns 2 into 3, a seek to 90 restores 2
        // with position 90, stop gives 1 and 2, and a load without autoplay starts at 3.
        assertTrue(said("nativeNotifyMediaControlChannelUpdated(\"content-1\", 3, 0, 1, "));
        call(cast, "_play");
        call(cast, "_seekPosition", 90, 0);
        assertTrue(said("nativeNotifyMediaControlChannelUpdated(\"content-1\", 2, 0, 1, 90, "));
        call(cast, "_stop");
        assertTrue(said("nativeNotifyMediaControlChannelUpdated(\"content-1\", 1, 2, 1, "));
        call(cast, "_loadMedia", "Title", "content-4", "http://localhost/img.png", false, 5, "{}", "{}");
        assertTrue(said("nativeNotifyLoadMediaCompleted(3, 0, 1, 5)"));

        clearEngine();
        // Custom data that is not JSON stops the load, so no completion is reported.
        call(cast, "_loadMedia", "Title", "content-2", "http://localhost/img.png", true, 0, "not json", "{}");
        assertFalse(said("nativeNotifyLoadMediaCompleted"));

        call(cast, "_disconnectFromDevice");
        clearEngine();
        // Disconnected, _play still returns true, yet nothing reaches the engine and the manager
        // logs NoConnectionException.
        assertEquals(true, call(cast, "_play"));
        call(cast, "_loadMedia", "Title", "content-3", "http://localhost/img.png", true, 0, "{}", "{}");
        assertTrue(engine().stream().noneMatch(line -> line.startsWith("nativeNotify")));
        assertTrue(logged("CYIGoogleCastManager", "NoConnectionException"));
    }

    @Test
    public void volumeMuteAndTextMessagesGoBothWays() {
        startDiscovery("tv1=Living Room");
        call(cast, "_connectToDevice", "tv1");
        // Volume and mute each return true, and each change is reported as the volume together
        // with the mute flag.
        assertEquals(true, call(cast, "_setDeviceVolume", 0.5));
        assertEquals(true, call(cast, "_setDeviceMuted", true));
        assertTrue(said("nativeNotifyVolumeChanged(0.5, false)"));
        assertTrue(said("nativeNotifyVolumeChanged(0.5, true)"));

        call(cast, "_setupTextControlChannel", "urn:x-cast:text", 1);
        call(cast, "_sendTextControlMessage", "hello");
        // The message goes out on the namespace given to _startDiscovery, not on the one given to
        // _setupTextControlChannel.
        assertTrue(logged("VideoCastManager", "sendDataMessage to \"Living Room\" (tv1) on [urn:x-cast:test]: hello"));
        ((VideoCastConsumer) field(cast, "mCastConsumer")).onDataMessageReceived("hi");
        assertTrue(said("nativeNotifyTextControlMessageReceived(\"hi\")"));
    }
}
