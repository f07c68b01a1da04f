/*
 * Tests the analytics pipeline against the backend fixture. Dispatched events are stored and sent
 * only when dispatching starts, which is what the scheduled hourly job triggers. Two events
 * dispatched a moment apart carry the same session id in their batch. An event stored while a
 * batch is uploading is sent in a later batch and is not removed with the first one. The last test
 * builds the manager over an in-memory client, so the test decides when the upload completes.
 */
package com.zalsavel.payments.android.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;

import com.zalsavel.android.commons.network.NetworkClient;
import com.zalsavel.android.commons.thread.EventsLoop;
import com.zalsavel.payments.android.PaymentsBackend;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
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
        // The field is static, so null stands in for the receiver, and the second null clears the
        // cached manager.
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
        // The adapter reads the merchant's config through the auth state, and the interval sets
        // the period of the scheduled job.
        Analytics analytics = new Analytics.Builder(backend.app)
                .adapter(Gdp.Adapter.companion.create(backend.auth.getUserConfigState(), backend.appInfo))
                .interval(1, TimeUnit.HOURS)
                .build();
        analytics.dispatch(new Gdp.Event("Payments", "Card", "Background", "Started", null));
        analytics.dispatch(new Gdp.Event("Payments", "Card", "Background", "Approved", null));

        // Scheduling may happen after dispatch returns, so the pending jobs are polled until one
        // runs the analytics job service.
        JobInfo job = PaymentsBackend.await(() -> backend.app.getSystemService(JobScheduler.class).getAllPendingJobs()
                .stream().filter(j -> j.getService().getClassName().equals(AnalyticsJobService.class.getName())).findFirst().orElse(null));
        assertEquals(TimeUnit.HOURS.toMillis(1), job.getIntervalMillis());
        // Nothing has reached the collector yet, because events wait for the job.
        assertTrue(backend.payments.analyticsBatches.isEmpty());

        // What the job does when it runs.
        AnalyticsManager.companion.getInstance(backend.app).startDispatching();
        // Both event names are matched with their quotes, so they must appear as JSON string
        // values in one batch.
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
        // The 50 ms gap between the two events must still fall within one session.
        Thread.sleep(50);
        analytics.dispatch(new Gdp.Event("Payments", "Card", "Background", "Approved", null));

        AnalyticsManager.companion.getInstance(backend.app).startDispatching();
        String batch = PaymentsBackend.await(() -> backend.payments.analyticsBatches.stream().filter(b -> b.contains("\"Approved\"")).findFirst().orElse(null));
        // Each match captures one event's session id; two finds mean two events, and their ids
        // must be equal.
        Matcher session = Pattern.compile("\"session\":\"([^\"]+)\"").matcher(batch);
        assertTrue(session.find());
        String first = session.group(1);
        assertTrue(session.find());
        assertEquals(first, session.group(1));
    }

    /** An event stored while its batch is uploading is not deleted with that batch: it goes next. */
    @Test
    public void anEventStoredDuringAnUploadIsSentAfterIt() throws Exception {
        BlockingQueue<NetworkClient.Callback> calls = new LinkedBlockingQueue<>();
        BlockingQueue<List<? extends JSONObject>> batches = new LinkedBlockingQueue<>();
        // The client's tag matches the tag used in dispatch below. request records the batch and
        // its callback but never answers, so an upload stays open until the test calls onResponse.
        AnalyticsClient client = new AnalyticsClient() {
            public String getTag() { return "gdp"; }
            public int getMaxBatchSize() { return 100; }
            public void request(List<? extends JSONObject> data, NetworkClient.Callback callback) { batches.add(data); calls.add(callback); }
        };
        // Real event storage on the app and the analytics events loop, with the in-memory client
        // as the only client.
        AnalyticsManager manager = new AnalyticsManagerImpl(List.of(client), EventStorage.companion.create(backend.app),
                AnalyticsKt.getAnalyticsLoop(EventsLoop.Companion));
        manager.dispatch("gdp", new JSONObject().put("n", 1), () -> { });
        manager.startDispatching();
        // Waits up to 5 s for the first upload; if none comes, poll gives null and the onResponse
        // call below throws.
        NetworkClient.Callback upload = calls.poll(5, TimeUnit.SECONDS);
        // This event is stored while the first batch is still uploading.
        manager.dispatch("gdp", new JSONObject().put("n", 2), () -> { });
        // A successful response ends the first upload; the assertions below need the second event
        // to survive it.
        upload.onResponse(new NetworkClient.Response() {
            public boolean isSuccessful() { return true; }
            public int getCode() { return 200; }
            public String body() { return "{}"; }
        });
        // A second upload has to start after the first one completes.
        assertNotNull(calls.poll(5, TimeUnit.SECONDS));
        // Batches come out in upload order: the first holds only n=1 and the second only n=2.
        assertEquals("[{\"n\":1}]", batches.poll().toString());
        assertEquals("[{\"n\":2}]", batches.poll().toString());
    }
}
