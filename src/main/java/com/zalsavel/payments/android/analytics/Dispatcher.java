package com.zalsavel.payments.android.analytics;

import com.zalsavel.android.commons.network.NetworkClient;
import com.zalsavel.android.commons.state.MutableState;
import com.zalsavel.android.commons.thread.EventsLoop;

import java.io.IOException;
import java.util.List;

import kotlin.Pair;
import kotlin.Unit;

import org.json.JSONObject;

/**
 * Sends the stored batches of one client, oldest first, until none is left or one fails.
 */
interface Dispatcher {
    com.zalsavel.android.commons.state.State<State> getState();

    void start();

    abstract class State {
        private State() {
        }

        static final class Dispatching extends State {
            static final Dispatching INSTANCE = new Dispatching();
        }

        /** Nothing is left to send, or the collector could not be reached; the rest waits for the next run. */
        static final class Done extends State {
            static final Done INSTANCE = new Done();
        }
    }

    final class Impl implements Dispatcher {
        private final AnalyticsClient client;
        private final EventStorage storage;
        private final EventsLoop loop;
        private final MutableState<State> state = MutableState.Companion.create(State.Dispatching.INSTANCE, null);

        Impl(AnalyticsClient client, EventStorage storage, EventsLoop loop) {
            this.client = client;
            this.storage = storage;
            this.loop = loop;
        }

        @Override
        public com.zalsavel.android.commons.state.State<State> getState() {
            return state;
        }

        @Override
        public void start() {
            loop.post(this::next);
        }

        private Unit next() {
            Pair<String, List<JSONObject>> batch = storage.query(client.getTag());
            if (batch == null) {
                done();
                return Unit.INSTANCE;
            }
            if (batch.getSecond().isEmpty()) {
                storage.delete(batch.getFirst());
                loop.post(this::next);
                return Unit.INSTANCE;
            }
            client.request(batch.getSecond(), new NetworkClient.Callback() {
                @Override
                public void onResponse(NetworkClient.Response response) {
                    if (response.isSuccessful()) {
                        storage.delete(batch.getFirst());
                        loop.post(Impl.this::next);
                    } else {
                        done();
                    }
                }

                @Override
                public void onFailure(IOException e) {
                    AnalyticsKt.getAnalytics(com.zalsavel.android.commons.util.Log.Companion).w("Events not sent", e);
                    done();
                }
            });
            return Unit.INSTANCE;
        }

        private void done() {
            state.update(previous -> State.Done.INSTANCE);
        }
    }
}
