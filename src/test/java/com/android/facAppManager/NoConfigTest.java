/*
 * Checks that, with no config file present, a boot broadcast starts no activity once the main
 * looper has drained.
 */
package com.android.facAppManager;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs in a JVM of its own (see pom.xml): no /system/etc/factory_config is there. */
@RunWith(RobolectricTestRunner.class)
public class NoConfigTest {

    @Test
    public void broadcastWithoutConfigDoesNothing() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling runs the queued broadcast delivery, so an activity the receiver started would
        // already be in the queue.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
