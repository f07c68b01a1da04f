/*
 * Checks when HealthMonitor uploads the log to the test back-end. An error logged with a
 * HealthMonitorException triggers one upload, and that upload carries lines logged before the
 * error. Starting ManualAppEvents twice adds only one more upload. The back-end counts uploads in
 * payments.uploads and keeps the body of the last one in lastUpload.
 */
package com.zalsavel.payments.android.sdk.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalsavel.android.commons.util.Log;
import com.zalsavel.payments.android.PaymentsBackend;
import com.zalsavel.payments.android.core.HealthMonitorException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HealthMonitorTest {
    private PaymentsBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = new PaymentsBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** A reported reader problem uploads the log; the daily checkpoint is sent once a day. */
    @Test
    public void problemsAndTheDailyCheckpointUploadTheLog() throws Exception {
        // The monitor must exist before the log lines below, since they are what it reacts to.
        HealthMonitor monitor = HealthMonitor.create(backend.app, backend.network, backend.appInfo, false);
        Log.Companion.get("Reader").d("Reader connected", null);
        Log.Companion.get("Reader").e("Reader disconnected during tx", new HealthMonitorException("reader", "[Miura] Authorizing -> Disconnected"));

        PaymentsBackend.await(() -> backend.payments.uploads == 1 ? true : null);
        // The debug line logged before the error is in the upload, so the upload sends the earlier
        // log and not just the error.
        assertTrue(backend.payments.lastUpload.contains("Reader connected"));

        // The first start sends the daily checkpoint, which is the second upload.
        ManualAppEvents.Companion.create(backend.app, backend.auth.getUserConfigState(), monitor).start();
        PaymentsBackend.await(() -> backend.payments.uploads == 2 ? true : null);
        ManualAppEvents.Companion.create(backend.app, backend.auth.getUserConfigState(), monitor).start();
        // A second start on the same day sends nothing. The pause leaves time for an upload to
        // happen before the count is checked.
        Thread.sleep(300);
        PaymentsBackend.await(() -> true);
        // The count stays at 2 because the checkpoint is sent only once a day.
        assertEquals(2, backend.payments.uploads);
    }
}
