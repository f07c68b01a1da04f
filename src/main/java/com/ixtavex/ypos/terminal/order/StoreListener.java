/*
 * Callback for a store being chosen or for the choice being cleared.
 */
package com.ixtavex.ypos.terminal.order;

import com.ixtavex.ypos.terminal.core.models.Store;

public interface StoreListener {
    void onStoreCleared();
    void onStoreSelected(Store store);
}
