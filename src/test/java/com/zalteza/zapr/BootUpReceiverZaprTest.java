/*
 * Checks under Robolectric that the manifest resolves a boot-completed broadcast to
 * BootUpReceiverZapr. Also checks that delivering the broadcast makes the receiver write a line
 * with its tag to zapr_log.txt in the app's files folder.
 */
package com.zalteza.zapr;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootUpReceiverZaprTest {

    @Test
    public void bootCompletedReachesTheReceiver() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(BootUpReceiverZapr.class.getName(),
                app.getPackageManager().queryBroadcastReceivers(boot, 0).get(0).activityInfo.name);
        assertTrue(shadowOf(app).getReceiversForIntent(boot).get(0) instanceof BootUpReceiverZapr);
        app.sendBroadcast(boot);
        // Broadcasts are delivered on the main looper, so it must be idled before the log file is
        // read.
        shadowOf(getMainLooper()).idle();
        File log = new File(app.getFilesDir(), "zapr_log.txt");
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8)
                .contains("BootUpReceiverZapr: Bootup Receiver zapr"));
    }
}
