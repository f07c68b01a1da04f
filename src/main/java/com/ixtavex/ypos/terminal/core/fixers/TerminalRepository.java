/*
 * Calls the terminal REST endpoints (fetch a terminal, add a terminal to a store, list stores,
 * list a store's terminals) through either the kitchen client or the core client, chosen once at
 * construction from the build flags. Each public method wraps a Retrofit Call in an ApiCallback
 * Single and maps the response by casting BaseResponse.value to the expected type. Creating the
 * repository immediately checks in the background whether the logged-in terminal was renamed on
 * the server. If it was, the repository updates the stored account and credentials and posts a
 * notification.
 */
package com.ixtavex.ypos.terminal.core.fixers;

import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.auth.model.Credentials;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.api.KitchenApi;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;
import com.ixtavex.ypos.terminal.core.inventory.ApiCallback;
import com.ixtavex.ypos.terminal.core.inventory.DataRepository;
import com.ixtavex.ypos.terminal.core.models.KitchenTerminal;
import com.ixtavex.ypos.terminal.core.models.Store;
import com.ixtavex.ypos.terminal.core.models.Terminal;
import com.ixtavex.ypos.terminal.core.responses.BaseResponse;

import java.util.List;

import retrofit2.Call;
import rx.Single;

/*
    The repository with terminal service REST calls.
    Uses RxJava
 */
public class TerminalRepository {
    /**
     * Fixed for the object's life. Exactly one of terminalClient and kitchenClient is assigned and
     * the other stays null, so every call branches on this flag before touching a client.
     */
    private final boolean kitchenMode;
    private DataRepository terminalClient;
    private com.ixtavex.ypos.terminal.core.inventory.KitchenApi kitchenClient;
    private final PosSession services;

    /**
     * Requires session credentials, since verifyTerminalName dereferences them at once.
     */
    public TerminalRepository(PosSession services) {
        this.services = services;
        this.kitchenMode = BuildFlags.isKitchen();

        if (kitchenMode) {
            kitchenClient = services.getInvoiceModule();
        } else {
            terminalClient = services.getCoreModule();
        }

        verifyTerminalName();
    }

    /**
     * Runs only when the credentials hold a store, a terminal and a terminal token. The silent
     * fetch is tied to the session's request scope, and any error is only logged.
     */
    public void verifyTerminalName() {
        final Credentials credentials = services.getCredentials();

        final Store store = credentials.storeInfo;
        final Terminal terminal = credentials.terminalInfo;
        if (terminal != null && store != null && credentials.terminalToken != null) {

             services.getRequestScope().add(getTerminal(terminal.terminalId, true).subscribe(t -> {

                 updateTerminalIfRenamed(terminal, credentials, store, t);

             }, AppLogger::logException));
        }
    }

    /**
     * A null response is logged and ignored. Names are compared through getNameSafe after
     * fixModelIfNeeded. On a difference, the account and credentials take the fetched terminal,
     * and the notification carries the previously held terminal object.
     */
    private static void updateTerminalIfRenamed(Terminal terminal, Credentials credentials, Store store, Terminal t) {
        if (t == null) {
            AppLogger.logException(new PosFailThrowable("Null terminal returned from GetTerminal at checking name"));
            return;
        }

        t.fixModelIfNeeded();
        if (!terminal.getNameSafe().equals(t.getNameSafe())) {
            PosAccount.updateTerminal(t, credentials.terminalToken, store, false);
            credentials.terminalInfo = t;

            NotificationCenter.getInstance().post(NotificationCenter.TERMINAL_NAME_CHANGED, new Object[] { terminal });
        }
    }

    private Call getTerminalCall(String terminalId) {
        return (Call) (kitchenMode ? kitchenClient.getService().getTerminal(terminalId) : terminalClient.getService().getTerminal(terminalId));
    }

    /**
     * silent is handed unchanged to ApiCallback.observeWithFlag; verifyTerminalName passes true.
     */
    public Single<Terminal> getTerminal(String terminalId, boolean silent) {
        return ApiCallback.observeWithFlag(() -> {

            return getTerminalCall(terminalId);

        }, silent).map((rx.functions.Func1<BaseResponse, Object>) TerminalRepository::extractTerminal);
    }

    private static Terminal extractTerminal(BaseResponse r) {
        return (Terminal) r.value;
    }

    /**
     * In kitchen mode the terminal is wrapped in a KitchenTerminal before sending; in both modes
     * the response value is returned as a String.
     */
    public Single<String> saveTerminal(Terminal item) {
        return ApiCallback.observe(() -> {

            return saveTerminalCall(item);

        }).map((rx.functions.Func1<BaseResponse, Object>) TerminalRepository::extractToken);
    }

    private Call saveTerminalCall(Terminal item) {
        if (kitchenMode) {
            return kitchenClient.getService().addTerminalToStore(new KitchenTerminal(item));

        } else {
            return terminalClient.getService().addTerminalToStore(item);
        }
    }

    private static String extractToken(BaseResponse r) {
        return (String) r.value;
    }

    private Call getStoresCall() {
        return kitchenMode ? kitchenClient.getService().getAllStores() : terminalClient.getService().getAllStores();
    }

    public Single<List<Store>> getStores() {
        return ApiCallback.observe(() -> {

            return getStoresCall();

        }).map((rx.functions.Func1<BaseResponse, Object>) TerminalRepository::extractStores);
    }

    private static List extractStores(BaseResponse r) {
        return (List<Store>) r.value;
    }

    /**
     * The kitchen path runs fixModelIfNeeded on each KitchenTerminal before returning the same
     * list, so the response value must be a non-null list there. The core path returns the list
     * untouched.
     */
    public Single<List<Terminal>> getTerminalsForStore(String storeId) {
        if (kitchenMode) {
            return ApiCallback.observe(() -> {

                return getKitchenTerminalsCall(storeId);

            }).map((rx.functions.Func1<BaseResponse, Object>) TerminalRepository::extractKitchenTerminals);

        } else {
            return ApiCallback.observe(() -> {

                return getTerminalsCall(storeId);

            }).map((rx.functions.Func1<BaseResponse, Object>) TerminalRepository::extractTerminals);
        }
    }

    private Call getKitchenTerminalsCall(String storeId) {
        return kitchenClient.getService().getTerminalsByStoreId(storeId);
    }

    private static List extractKitchenTerminals(BaseResponse r) {
        for (KitchenTerminal kt : (List<KitchenTerminal>) r.value) {
            kt.fixModelIfNeeded();
        }
        return (List<KitchenTerminal>) r.value;
    }

    private static List extractTerminals(BaseResponse r) {
        return (List<Terminal>) r.value;
    }

    private Call getTerminalsCall(String storeId) {
        return terminalClient.getService().getTerminalsByStoreId(storeId);
    }
}
