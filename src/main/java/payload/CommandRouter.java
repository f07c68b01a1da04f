/*
 * Routes commands to an external activity and back. Each build method checks the Context set by
 * init, then sendCommand registers the command under a fresh random session key and turns its
 * request into an IntentPayload. When the activity returns, handleActivityResult looks the command
 * up by the response header, feeds it the body and completes it. pendingCommands is the state
 * shared by both halves, and entries leave it only through removeCommand.
 */
package payload;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.mirelor.wrapper.sdk.IntentPayload;
import com.mirelor.wrapper.sdk.callback.ReadyCallback;
import com.mirelor.wrapper.sdk.callback.SetupCallback;
import com.mirelor.wrapper.sdk.callback.TransactionCallback;
import com.mirelor.wrapper.sdk.command.transaction.TransactionData;
import com.mirelor.wrapper.sdk.result.InitResultCode;
import com.mirelor.wrapper.sdk.result.ReadyResultCode;
import com.mirelor.wrapper.sdk.result.SetupResultCode;
import com.mirelor.wrapper.sdk.result.TransactionResultCode;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.HashMap;

public final class CommandRouter {
    public final HashMap<SessionKey, Command> pendingCommands;
    public final PayloadBuilder codec;
    public Context context;

    public CommandRouter() {
        super();
        this.codec = new PayloadBuilder();
        this.pendingCommands = new HashMap<>();
    }

    /**
     * Data is checked before the code, so a null Intent throws even on cancel. Code -1 (RESULT_OK)
     * is handled, 0 (RESULT_CANCELED) throws, and any other code is ignored.
     */
    public final void handleActivityResult(int resultCode, Intent data) {
        if(data == null) {
            throw new InvalidResponseException();
        }
        else if(resultCode != -1) {
            if(resultCode != 0) {
                return;
            }

            throw new InvalidResponseException();
        }
        else {
            // The response header is looked up as a session key, and an unknown key throws. The
            // matched command stays in pendingCommands after completing.
            DataPair response = this.codec.fromIntent(data);
            byte[] header = response.header;
            Command command = this.pendingCommands.get(new SessionKey(header));
            if(command != null) {
                command.handleResponse(response.body);
                command.complete();
                return;
            }

            throw new InvalidResponseException();
        }
    }

    /**
     * Removal comes first and the buffers are zeroed afterwards. The key matches by content, so
     * any array equal to the stored key works.
     */
    public final void removeCommand(byte[] key) {
        Command command = this.pendingCommands.remove(new SessionKey(key));
        if(command != null) {
            ByteUtils.INSTANCE.zero(command.command);
            ByteUtils.INSTANCE.zero(command.response);
            ByteUtils.INSTANCE.zero(command.nonce);
            ByteUtils.INSTANCE.zero(command.header);
            ByteUtils.INSTANCE.zero(command.payload);
        }
    }

    /**
     * Synchronized so that two threads cannot both take the same 32-byte key as free. Every draw
     * overwrites the one keyBytes array, only the final SessionKey is stored, and the command gets
     * its own copy through storeResponse.
     */
    public final synchronized Command registerCommand(Command command) {
        SecureRandom random = new SecureRandom();
        boolean unique = false;
        byte[] keyBytes = new byte[0x20];
        SessionKey key = new SessionKey(keyBytes);
        // Draw random keys until one is not already pending
        while(!unique) {
            random.nextBytes(keyBytes);
            key = new SessionKey(keyBytes);
            unique = !this.pendingCommands.containsKey(key);
        }

        command.storeResponse(key.key);
        this.pendingCommands.put(key, command);
        return command;
    }

    public final IntentPayload buildReadyIntent(ReadyCallback callback) {
        if(this.context != null) {
            ActivityResolver resolver = new ActivityResolver(this.context);
            // A resolver result of 102 is reported as READY_WRAPPER_REQUIRED. Checks run in the
            // order context, activity, OS level 26 or higher, then model, and the first one that
            // fails returns an empty payload.
            if(resolver.resolveActivity(this.codec.baseIntent) == 102) {
                callback.onError(ReadyResultCode.READY_WRAPPER_REQUIRED);
                return this.codec.emptyPayload();
            }

            int osSupport = Build.VERSION.SDK_INT >= 26 ? 101 : 102;
            if(osSupport == 102) {
                callback.onError(ReadyResultCode.READY_OS_NOT_SUPPORTED);
                return this.codec.emptyPayload();
            }

            String model = Build.MODEL;
            // The device model has to match the decoded pattern
            kotlin.text.Regex modelPattern = new kotlin.text.Regex(StringDecoder.decodeAt(3213, ""));
            if(!modelPattern.matches(model)) {
                callback.onError(ReadyResultCode.READY_DEVICE_NOT_SUPPORTED);
                return this.codec.emptyPayload();
            }

            return this.sendCommand(new ReadyCommand(callback));
        }

        callback.onError(ReadyResultCode.READY_INVALID_CONTEXT);
        return this.codec.emptyPayload();
    }

    public final IntentPayload buildSetupIntent(SetupCallback callback) {
        // Setup skips the OS and model checks and needs only a Context plus an activity resolving
        // to 101.
        if(this.canHandleIntent(this.codec.baseIntent)) {
            SetupCommand setupCommand = new SetupCommand();
            setupCommand.callback = callback;
            return this.sendCommand(setupCommand);
        }

        callback.onError(SetupResultCode.SETUP_INVALID_CONTEXT);
        return this.codec.emptyPayload();
    }

    public final IntentPayload buildTransactionIntent(TransactionData data, TransactionCallback callback) {
        if(!this.canHandleIntent(this.codec.baseIntent)) {
            callback.onError(TransactionResultCode.TRANSACTION_INVALID_CONTEXT);
            return this.codec.emptyPayload();
        }

        // Only strictly positive amounts pass: 0 and -1.50 are rejected, 0.01 is accepted.
        if(data.getAmount().compareTo(BigDecimal.ZERO) <= 0) {
            callback.onError(TransactionResultCode.TRANSACTION_INVALID_AMOUNT);
            return this.codec.emptyPayload();
        }

        return this.sendCommand(new TransactionCommand(data, callback));
    }

    public final boolean canHandleIntent(Intent intent) {
        if(this.context != null) {
            ActivityResolver resolver = new ActivityResolver(this.context);
            if(resolver.resolveActivity(intent) == 101) {
                return true;
            }
        }

        return false;
    }

    /**
     * Must run before any build method, because until then context is null and each of them
     * reports its INVALID_CONTEXT code.
     */
    public final InitResultCode init(Context context) {
        this.context = context;
        return InitResultCode.INIT_SUCCESS;
    }

    public final IntentPayload sendCommand(Command command) {
        Command registered = this.registerCommand(command);
        IntentPayload payload = this.codec.emptyPayload();
        // registerCommand always stores a key, so this is false only for a SetupCommand without a
        // callback.
        if(registered.canComplete()) {
            byte[] request = command.buildRequest();
            PayloadSpec spec = new PayloadSpec(command.timeout, request, command.encrypted);
            ByteUtils.INSTANCE.zero(request);
            return this.codec.fromSpec(spec);
        }

        // The failure path drops the command again and lets it report its missing-information
        // error.
        this.removeCommand(registered.response);
        registered.fail();
        return payload;
    }
}
