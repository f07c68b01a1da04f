package com.zalsavel.payments.android.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;

import com.zalsavel.payments.android.PaymentsBackend;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private PaymentsBackend backend;

    @Before
    public void setUp() throws Exception {
        // The manager is process-wide and Robolectric keeps statics between tests: start from none,
        // so that the manager is built on this test's application.
        java.lang.reflect.Field manager = AnalyticsManager.Companion.class.getDeclaredField("analytics");
        manager.setAccessible(true);
        manager.set(null, null);
        backend = new PaymentsBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Events are kept until the hourly job, which sends them to the collector in one batch. */
    @Test
    public void eventsAreStoredAndSentInOneBatchByTheHourlyJob() throws Exception {
        Analytics analytics = new Analytics.Builder(backend.app)
                .adapter(Gdp.Adapter.companion.create(backend.auth.getUserConfigState(), backend.appInfo))
                .interval(1, TimeUnit.HOURS)
                .build();
        analytics.dispatch(new Gdp.Event("Payments", "Card", "Background", "Started", null));
        analytics.dispatch(new Gdp.Event("Payments", "Card", "Background", "Approved", null));

        JobInfo job = PaymentsBackend.await(() -> backend.app.getSystemService(JobScheduler.class).getAllPendingJobs()
                .stream().filter(j -> j.getService().getClassName().equals(AnalyticsJobService.class.getName())).findFirst().orElse(null));
        assertEquals(TimeUnit.HOURS.toMillis(1), job.getIntervalMillis());
        assertTrue(backend.payments.analyticsBatches.isEmpty());

        // What the job does when it runs.
        AnalyticsManager.companion.getInstance(backend.app).startDispatching();
        PaymentsBackend.await(() -> backend.payments.analyticsBatches.stream()
                .anyMatch(batch -> batch.contains("\"Started\"") && batch.contains("\"Approved\"")) ? true : null);
    }

    /** Two events a moment apart belong to one session: the collector gets one session id for both. */
    @Test
    public void eventsAMomentApartShareTheirSession() throws Exception {
        Analytics analytics = new Analytics.Builder(backend.app)
                .adapter(Gdp.Adapter.companion.create(backend.auth.getUserConfigState(), backend.appInfo))
                .interval(1, TimeUnit.HOURS)
                .build();
        analytics.dispatch(new Gdp.Event("Payments", "Card", "Background", "Started", null));
        Thread.sleep(50);
        analytics.dispatch(new Gdp.Event("Payments", "Card", "Background", "Approved", null));

        AnalyticsManager.companion.getInstance(backend.app).startDispatching();
        String batch = PaymentsBackend.await(() -> backend.payments.analyticsBatches.stream().filter(b -> b.contains("\"Approved\"")).findFirst().orElse(null));
        Matcher session = Pattern.compile("\"session\":\"([^\"]+)\"").matcher(batch);
        assertTrue(session.find());
        String first = session.group(1);
        assertTrue(session.find());
        assertEquals(first, session.group(1));
    }
}
