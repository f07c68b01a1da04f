/*
 * Turns internal card-reader screen events into analytics events. report picks a branch by the
 * event's concrete type, and a small send method fixes the domain, sub-domain, page and action
 * names for that event. dispatchEvent then builds a JSON payload and passes it to the injected
 * Analytics instance. Events that carry a reader state add the reader's type, serial number and
 * connection state, while the reader-list event adds only the number of readers. Each call
 * dispatches at most one event and keeps no state between calls.
 */
package com.zalsavel.payments.android.sdk.analytics;

import com.zalsavel.payments.android.analytics.Analytics;
import com.zalsavel.payments.android.analytics.Gdp;
import com.zalsavel.payments.android.readers.CardReaderState;

import java.util.List;

import kotlin.NoWhenBranchMatchedException;

import org.json.JSONException;
import org.json.JSONObject;

final class AnalyticsReporterImpl implements InternalAnalyticsReporter {
    private final Analytics analytics;

    @Override
    public void report(InternalAnalyticsReporter.Event event) {
        // Checks the five known subclasses in turn. An Event of any other type reaches the final
        // branch and throws NoWhenBranchMatchedException rather than being dropped.
        if (event instanceof InternalAnalyticsReporter.Event.ClickedBuyReader) {
            sendBuyReaderClicked();
        } else if (event instanceof InternalAnalyticsReporter.Event.ViewedReaderList) {
            sendReaderListViewed(((InternalAnalyticsReporter.Event.ViewedReaderList) event).getStates());
        } else if (event instanceof InternalAnalyticsReporter.Event.ViewedReaderDetails) {
            sendReaderDetailsViewed(((InternalAnalyticsReporter.Event.ViewedReaderDetails) event).getState());
        } else if (event instanceof InternalAnalyticsReporter.Event.ViewedForgetPopup) {
            sendForgetPopupViewed(((InternalAnalyticsReporter.Event.ViewedForgetPopup) event).getState());
        } else {
            if (!(event instanceof InternalAnalyticsReporter.Event.ClickedForgetReader)) {
                throw new NoWhenBranchMatchedException();
            }
            sendForgetReaderClicked(((InternalAnalyticsReporter.Event.ClickedForgetReader) event).getState());
        }

    }

    private void sendBuyReaderClicked() {
        this.dispatchEvent("CardReader", "Pairing", "Wizard", "ClickedBuyReader", null, null);
    }

    private void sendReaderListViewed(List<? extends CardReaderState> states) {
        // Only the count is sent, not the states themselves, so an empty list sends readersCount
        // 0.
        this.dispatchEvent("CardReader", "Settings", "ReaderList", "ViewedReaderList", null, states.size());
    }

    private void sendReaderDetailsViewed(CardReaderState state) {
        this.dispatchEvent("CardReader", "Settings", "ReaderDetails", "ViewedReaderDetails", state, null);
    }

    private void sendForgetPopupViewed(CardReaderState state) {
        this.dispatchEvent("CardReader", "Settings", "ForgetPopup", "ViewedForgetPopup", state, null);
    }

    private void sendForgetReaderClicked(CardReaderState state) {
        this.dispatchEvent("CardReader", "Settings", "ForgetPopup", "ClickedForgetReader", state, null);
    }

    private void dispatchEvent(String domain, String subDomain, String page, String action, CardReaderState state, Integer readerCount) {
        try {
            // Every payload carries sdkVersion. The reader keys are added only when a state is
            // given, and readersCount only when a count is given; ClickedBuyReader, for example,
            // sends sdkVersion alone.
            JSONObject payload = new JSONObject();
            payload.put("sdkVersion", "1.8.9");
            if (state != null) {
                // The model computes its identifier from the reader's capabilities rather than
                // returning a fixed name.
                payload.put("readerType", state.getInfo().getModel().identifier(state.getInfo().getCapabilities()));
                payload.put("serialNumber", state.getInfo().getSerial());
                payload.put("connectionState", this.connectionStateName(state));
            }

            if (readerCount != null) {
                payload.put("readersCount", readerCount);
            }

            Analytics.Event event = (Analytics.Event) (new Gdp.Event(domain, subDomain, page, action, payload));
            this.analytics.dispatch(event);
        } catch (JSONException e) {
            // JSONObject.put declares the checked JSONException. sneakyThrow lets that exception
            // leave this method unwrapped, and the leading throw only tells the compiler that the
            // method ends here.
            throw sneakyThrow(e);
        }
    }

    /**
     * Maps the three known state subclasses to fixed upper-case names. Any other CardReaderState
     * throws NoWhenBranchMatchedException, which ends dispatchEvent before anything is sent.
     */
    private String connectionStateName(CardReaderState state) {
        String name;
        if (state instanceof CardReaderState.Disconnected) {
            name = "DISCONNECTED";
        } else if (state instanceof CardReaderState.Sleeping) {
            name = "SLEEPING";
        } else {
            if (!(state instanceof CardReaderState.Connected)) {
                throw new NoWhenBranchMatchedException();
            }

            name = "CONNECTED";
        }

        return name;
    }

    // Rethrows a checked exception unchanged, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public AnalyticsReporterImpl(Analytics analytics) {
        this.analytics = analytics;
    }
}
