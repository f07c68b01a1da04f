package com.ixtavex.ypos.terminal.hardware.econduit;

import com.ixtavex.ypos.terminal.hardware.econduit.models.ECPairTerminalResponse;
import com.ixtavex.ypos.terminal.hardware.econduit.models.ECTransactionResponse;

import java.util.Map;

import retrofit2.b.d_2;
import retrofit2.b.e_2;
import retrofit2.b.o;
import rx.j;

/**
 * Form-encoded eConduit terminal API: pairing, unpairing, running transactions and checking their status.
 */
public interface ECConduitApi {
    /**
     * Pairing is the only call whose parameter map is typed String to String; the other three
     * accept Object values.
     */
    @e_2
    @o(a = "pairTerminal")
    j<ECPairTerminalResponse> pairTerminal(
            @d_2 Map<String, String> params
    );

    @e_2
    @o(a = "unPairTerminal")
    j<ECPairTerminalResponse> unPairTerminal(
            @d_2 Map<String, Object> params
    );

    /**
     * Transactions and status checks return the same response model.
     */
    @e_2
    @o(a = "runTransaction")
    j<ECTransactionResponse> runTransaction(
            @d_2 Map<String, Object> params
    );

    @e_2
    @o(a = "checkStatus")
    j<ECTransactionResponse> checkStatus(
            @d_2 Map<String, Object> params
    );
}
