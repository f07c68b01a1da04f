/*
 * Sends one text request to a Bluetooth device from an AsyncTask background thread and waits up to
 * 120 seconds for a single reply. send connects through IBluetoothService with a listener that
 * stores the received text and opens a one-count latch; the latch is also opened when that
 * device's status drops to None, or when cancel is called. The outcome is packed into a
 * SendResult, which onPostExecute or onCancelled reports to the ITransportCallback on the UI
 * thread. response, responseLatch and cancelled are written from the listener, from cancel and
 * from the background thread.
 */
package com.welrador.dejapay.transports;

import android.os.AsyncTask;

import com.welrador.dejapay.IDejaPayLogger;
import com.welrador.dejapay.exception.DejavooInvalidResponseException;
import com.welrador.dejapay.exception.DejavooRequestCancelledException;
import com.welrador.dejapay.exception.DejavooRequestTimeoutExpiredException;
import com.welrador.dejapay.exception.DejavooThrowable;
import com.welrador.dejapay.exception.DejavooTransportNotConnectedException;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

final class BluetoothSendTask extends AsyncTask<String, Void, BluetoothSendTask.SendResult> {
    /**
     * Set only by this class's no-argument cancel and checked once the latch opens; AsyncTask's
     * own cancel(boolean) is tracked separately by isCancelled.
     */
    private boolean cancelled = false;
    private final IDejaPayLogger logger;
    private final String address;
    private final IBluetoothService bluetoothService;
    private final ITransportCallback callback;

    private final Charset utf8Charset = Charset.forName("UTF-8");

    // synchronize response
    CountDownLatch responseLatch;

    /**
     * Holds the latest reply text, or the empty string once the link has dropped to None.
     */
    private String response;

    public BluetoothSendTask(
            final IDejaPayLogger logger,
            final String address,
            final IBluetoothService service,
            final ITransportCallback callback
    ) {
        this.logger = logger;
        this.address = address;
        this.bluetoothService = service;
        this.callback = callback;
    }

    /**
     * Only the first argument is sent; any others are ignored.
     */
    private SendResult send(final String... text) {
        final String data = text[0];

        final IBluetoothService.IBluetoothListener listener = new IBluetoothService.IBluetoothListener() {
            @Override
            public final void onReadData(String deviceAddress, byte[] data) {
                final String partOfResponse = new String(data, utf8Charset);
                logger.d("[MAC=%s] Bluetooth onReadData = %s", deviceAddress, partOfResponse);

                // Callbacks for other addresses are ignored. Each delivery overwrites response, so
                // if two chunks arrive before the wait returns, only the later one is kept.
                if (deviceAddress.equals(address)) {
                    response = partOfResponse;
                    if (responseLatch != null) {
                        responseLatch.countDown();
                    }
                }
            }

            @Override
            public final void onUpdatedStatus(String deviceAddress, IBluetoothService.BluetoothStatus status) {
                logger.d("[MAC=%s] Bluetooth updated status: %s", deviceAddress, status.name());
                // A drop to None opens the latch with an empty response, which the check after the
                // wait turns into DejavooInvalidResponseException.
                if (deviceAddress.equals(address) && status == IBluetoothService.BluetoothStatus.None) {
                    response = "";
                    if (responseLatch != null) {
                        responseLatch.countDown();
                    }
                }
            }
        };

        final boolean bluetoothConnected = bluetoothService.connect(address, listener);
        if (bluetoothConnected) {
            logger.d("[MAC=%s] Bluetooth device connected", address);

            // Every space and newline is removed, including any inside values, so a payload of {
            // "a": 1 } followed by a newline goes out as {"a":1}.
            String strToSend = data.replace(" ", "");
            strToSend = strToSend.replace("\n", "");

            ByteBuffer byteBuffer = Charset.forName("UTF-8").encode(strToSend);

            try {
                // The latch exists before sendData, so a reply that comes back at once still has a
                // latch to open.
                responseLatch = new CountDownLatch(1);

                // The encoder's backing array can be longer than the encoded text, so only the
                // bytes up to limit are sent.
                bluetoothService.sendData(address, Arrays.copyOf(byteBuffer.array(), byteBuffer.limit()));

                final DejavooThrowable error;

                // 120 sec = 2 minutes
                if (responseLatch.await(120, TimeUnit.SECONDS)) {
                    // Cancellation is checked before the response, so a cancel wins even if a
                    // reply also arrived.
                    if (cancelled) {
                        logger.d("[MAC=%s] Request has been canceled", address);
                        return new SendResult(null, new DejavooRequestCancelledException());
                    }

                    if (response != null && response.length() > 0) {
                        return new SendResult(response, null);
                    } else {
                        error = new DejavooInvalidResponseException();
                    }
                } else {
                    logger.d("[MAC=%s] Bluetooth sending timeout has been expired", address);
                    try {
                        // Dropping the connection on timeout removes its map entry, so the next
                        // send builds and connects a new link.
                        bluetoothService.disconnect(address);

                    } finally {
                        error = new DejavooRequestTimeoutExpiredException();
                    }
                }
                return new SendResult(null, error);
            } catch (InterruptedException e) {
                return new SendResult(null, new DejavooThrowable(e));
            } finally {
                // Clearing the field stops later listener calls or a late cancel from touching a
                // latch that is no longer awaited.
                responseLatch = null;
            }
        }
        // Reached only when connect returned false, for example when no Bluetooth adapter exists.
        logger.d("[MAC=%s] Bluetooth device disconnected", address);
        return new SendResult(null, new DejavooTransportNotConnectedException());
    }

    @Override
    protected final SendResult doInBackground(String... response) {
        return send(response);
    }

    /**
     * This method is invoked on the UI thread after the background computation finishes.
     */
    @Override
    protected final void onPostExecute(SendResult result) {
        // A task cancelled through AsyncTask reports from onCancelled instead, so nothing is
        // reported here. On failure the callback is called before the error is logged.
        if (!isCancelled()) {
            if (result.hasError()) {
                callback.onError(result.getError());
                logger.e(result.getError(), "Sending packet via bluetooth failed");
            } else {
                callback.onResponse(result.getData());
            }
        }
    }

    /**
     * Runs on the UI thread in place of onPostExecute after cancel(true), as the transport's stop
     * does, so the callback still hears of the request.
     */
    @Override
    protected final void onCancelled(SendResult result) {
        callback.onError(new DejavooRequestCancelledException());
    }

    /**
     * This does not stop the AsyncTask. It raises the flag and opens the current latch, so a
     * waiting send returns a cancelled result at once. The field is read once into a local because
     * send's finally block may clear it at the same moment.
     */
    public final void cancel() {
        cancelled = true;
        final CountDownLatch latch = responseLatch;
        if (latch != null) {
            latch.countDown();
        }
    }

    /**
     * Either carries data with a null error or an error with null data; hasError decides by the
     * error alone.
     */
    static final class SendResult {
        private String data;
        private DejavooThrowable error;

        public SendResult(String data, DejavooThrowable error) {
            this.data = data;
            this.error = error;
        }

        public final boolean hasError() {
            return error != null;
        }

        public final String getData() {
            return data;
        }

        public final DejavooThrowable getError() {
            return error;
        }
    }
}
