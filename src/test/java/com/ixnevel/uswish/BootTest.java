/*
 * Builds ShomiBootActivity under Robolectric, with boot choosing whether it is the task root, and
 * checks both launch paths and the handling of deep links. As task root, the activity shows an
 * animated indicator, creates the analytics plugin, copies assets through the engine and starts
 * CYIGladiatorActivity. Otherwise it keeps only the deep link and finishes. The deep link is
 * static state on ShomiBootActivity, so each test either resets it or lets the engine consume it.
 */
package com.ixnevel.uswish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Launch and deep links. */
public class BootTest extends EngineTestBase {

    /**
     * The task-root flag is set on the shadow before setup, because setup runs onCreate and the
     * launch path follows the flag.
     */
    private ActivityController<ShomiBootActivity> boot(Intent intent, boolean taskRoot) {
        ActivityController<ShomiBootActivity> boot = Robolectric.buildActivity(ShomiBootActivity.class, intent);
        shadowOf(boot.get()).setIsTaskRoot(taskRoot);
        return boot.setup();
    }

    @Test
    public void launchAsTaskRootShowsSplashCopiesAssetsAndStartsTheEngineActivity() {
        setField(ShomiBootActivity.class, "mAkaAnalyticsPlugin", null);
        ShomiBootActivity activity = boot(new Intent(Intent.ACTION_MAIN), true).get();

        ImageView indicator = (ImageView) activity.findViewById(com.shomi.phone.R.id.activity_indicator);
        assertNotNull(indicator.getAnimation());
        assertNotNull(ShomiBootActivity.getAkaAnalytics());

        Intent[] next = new Intent[1];
        runUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(CYIGladiatorActivity.class.getName(), next[0].getComponent().getClassName());
        // The engine activity must be started with CLEAR_TOP and a fade_in enter transition. The
        // asset copy names the files dir, external storage, version 1.0 and user.json.
        assertTrue((next[0].getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals(android.R.anim.fade_in, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
        assertTrue(engine().contains("nativeCopyAssets(\"" + activity.getFilesDir() + "\", \""
                + Environment.getExternalStorageDirectory() + "\", object, \"1.0\", [\"user.json\"])"));
    }

    @Test
    public void launchIntoARunningTaskOnlyRecordsTheDeepLinkAndFinishes() {
        setField(ShomiBootActivity.class, "mAkaAnalyticsPlugin", null);
        ShomiBootActivity activity = boot(new Intent(Intent.ACTION_VIEW, Uri.parse("uswish://show/1")), false).get();

        assertTrue(activity.isFinishing());
        // No plugin is created on this path. The static deep link is reset so that later tests
        // start without it.
        assertNull(ShomiBootActivity.getAkaAnalytics());
        assertEquals("uswish://show/1", ShomiBootActivity.getDeepLinkingUri());
        ShomiBootActivity.resetDeepLink();
    }

    @Test
    public void deepLinkIsDecodedKeptClearedByAnotherActionAndDeliveredOnce() {
        // Both %20 and + decode to a space here, turning show/a%20b+c into show/a b c.
        ShomiBootActivity first = boot(new Intent(Intent.ACTION_VIEW, Uri.parse("uswish://show/a%20b+c")), false).get();
        assertEquals("uswish://show/a b c", ShomiBootActivity.getDeepLinkingUri());

        // A MAIN intent leaves the stored link untouched. ACTION_SEND clears it even though it
        // carries a URI.
        first.onDeepLinking(new Intent(Intent.ACTION_MAIN));
        assertEquals("uswish://show/a b c", ShomiBootActivity.getDeepLinkingUri());
        first.onDeepLinking(new Intent(Intent.ACTION_SEND, Uri.parse("uswish://other")));
        assertEquals("", ShomiBootActivity.getDeepLinkingUri());
        // Escapes decode as UTF-8; a stray percent sign clears the link instead of crashing.
        first.onDeepLinking(new Intent(Intent.ACTION_VIEW, Uri.parse("uswish://show/caf%C3%A9")));
        assertEquals("uswish://show/caf\u00e9", ShomiBootActivity.getDeepLinkingUri());
        first.onDeepLinking(new Intent(Intent.ACTION_VIEW, Uri.parse("uswish://show/100%")));
        assertEquals("", ShomiBootActivity.getDeepLinkingUri());

        // The last link is delivered to the engine once. The pause and resume that follow do not
        // deliver it again, and the static value ends up empty.
        first.onDeepLinking(new Intent(Intent.ACTION_VIEW, Uri.parse("uswish://show/42")));
        startApp();
        controller.pause().resume();
        assertEquals(1, count("nativeDeepLinkReceived(\"uswish://show/42\")"));
        assertEquals("", ShomiBootActivity.getDeepLinkingUri());
    }
}
