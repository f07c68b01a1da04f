/*
 * Callback contract: a ready signal and delivery of a merchant list.
 */
package ru.pelveno.cardreaderlib.callbacks;

import ru.pelveno.cardreaderlib.model.MerchantListResult;

public interface ReaderCallback {
    void onReady();
    void attachListener(MerchantListResult merchantList);
}
