/*
 * Copies a Transaction by serialising it to JSON with Gson and parsing it back, so the copy shares
 * no objects with the original and holds only what Gson serialises.
 */
package co.belvino.os.util;

import co.belvino.api.model.Transaction;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class TransactionUtil {
    public static Transaction clone(Transaction transaction) {
        Gson gson = new Gson();
        Type t = new TypeToken<Transaction>() {
        }.getType();
        String strTransaction = gson.toJson(transaction, t);
        return gson.fromJson(strTransaction, t);
    }
}
