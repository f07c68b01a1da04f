/*
 * Holds a merchant name list and a result code, both set once in the constructor;
 * ManagedCardReader builds it from a controller request and passes it to its result handler.
 */
package ru.pelveno.cardreaderlib.model;

import java.util.List;

public class MerchantListResult {
    private List<String> merchants;
    private String resultCode;

    public MerchantListResult(List<String> merchants, String resultCode) {
        this.merchants = merchants;
        this.resultCode = resultCode;
    }

    public List<String> getMerchants() {
        return merchants;
    }

    public String getResultCode() {
        return resultCode;
    }

    @Override
    public String toString(){
        String mList = "";
        for(String item: getMerchants()) {
            mList += item;
        }
        // Merchant entries are joined in order with nothing between them, and the result-code part
        // is left out when the code is null.
        return (resultCode != null ? "Result Code" + getResultCode() : "") + "MerchantList" + mList;
    }
}
