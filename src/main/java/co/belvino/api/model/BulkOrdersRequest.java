/*
 * Carries the settings for generating a batch of orders for one store: how many orders fall in
 * each time window, the share paid in cash, the cards to use, a start and end time, and the
 * employee, device, card action and store to apply. The class only holds values; every field is a
 * boxed number or a reference, so any of them may be null when unset. Parcel transport turns the
 * object into Gson JSON, compresses it through Utils, writes an int count and then the bytes, and
 * CREATOR reads them back in that same order.
 */
package co.belvino.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import co.belvino.model.Utils;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

public class BulkOrdersRequest implements Parcelable {
    private static final String TAG = BulkOrdersRequest.class.getSimpleName();
    /**
     * Number of orders per time window
     */
    protected Integer orderCountPerTimeWindow;

    /**
     * Time window in seconds
     */
    protected Integer timeWindowInSec;

    /**
     * Cash orders percentage (int)
     */
    protected Integer cashOrdersPercent;

    /**
     * Cards used to generate orders
     */
    protected List<Card> cards;

    /**
     * start time to generate orders from
     */
    protected Long startTimeSec;

    /**
     * end time to finish generating orders
     */
    protected Long endTimeSec;

    /**
     * Employee user ID to submit transactions for
     */
    protected Long employeeUserId;

    /**
     * Device ID to generate transactions for
     */
    protected String storeDeviceId;

    /**
     * Transaction action for card txns
     */
    protected TransactionAction cardTxnsAction;

    /**
     * Store ID to generate orders/txns for
     */
    protected UUID storeId;

    /**
     * Assigns each argument directly with no checks, so nulls, a zero time window, a percent above
     * 100 or an end time before the start time are all stored as given.
     */
    public BulkOrdersRequest(Integer orderCountPerTimeWindow, Integer timeWindowInSec,
                             Integer cashOrdersPercent, List<Card> cards, Long startTimeSec, Long endTimeSec,
                             Long employeeUserId, String storeDeviceId, TransactionAction cardTxnsAction, UUID storeId) {
        this();
        this.orderCountPerTimeWindow = orderCountPerTimeWindow;
        this.timeWindowInSec = timeWindowInSec;
        this.cashOrdersPercent = cashOrdersPercent;
        // The list reference is kept as passed, so the caller's later edits to that list change
        // this request.
        this.cards = cards;
        this.startTimeSec = startTimeSec;
        this.endTimeSec = endTimeSec;
        this.employeeUserId = employeeUserId;
        this.storeDeviceId = storeDeviceId;
        this.cardTxnsAction = cardTxnsAction;
        this.storeId = storeId;
    }

    public BulkOrdersRequest() {
        super();
    }

    public Integer getOrderCountPerTimeWindow() {
        return orderCountPerTimeWindow;
    }

    public void setOrderCountPerTimeWindow(Integer orderCountPerTimeWindow) {
        this.orderCountPerTimeWindow = orderCountPerTimeWindow;
    }

    public Integer getTimeWindowInSec() {
        return timeWindowInSec;
    }

    public void setTimeWindowInSec(Integer timeWindowInSec) {
        this.timeWindowInSec = timeWindowInSec;
    }

    public Integer getCashOrdersPercent() {
        return cashOrdersPercent;
    }

    public void setCashOrdersPercent(Integer cashOrdersPercent) {
        this.cashOrdersPercent = cashOrdersPercent;
    }

    /**
     * Returns the stored list itself, so changes made through it alter this request and what
     * writeToParcel later serializes.
     */
    public List<Card> getCards() {
        return cards;
    }

    public void setCards(List<Card> cards) {
        this.cards = cards;
    }

    public Long getStartTimeSec() {
        return startTimeSec;
    }

    public void setStartTimeSec(Long startTimeSec) {
        this.startTimeSec = startTimeSec;
    }

    public Long getEndTimeSec() {
        return endTimeSec;
    }

    public void setEndTimeSec(Long endTimeSec) {
        this.endTimeSec = endTimeSec;
    }

    public Long getEmployeeUserId() {
        return employeeUserId;
    }

    public void setEmployeeUserId(Long employeeUserId) {
        this.employeeUserId = employeeUserId;
    }

    public String getStoreDeviceId() {
        return storeDeviceId;
    }

    public void setStoreDeviceId(String storeDeviceId) {
        this.storeDeviceId = storeDeviceId;
    }

    public TransactionAction getCardTxnsAction() {
        return cardTxnsAction;
    }

    public void setCardTxnsAction(TransactionAction cardTxnsAction) {
        this.cardTxnsAction = cardTxnsAction;
    }

    public UUID getStoreId() {
        return storeId;
    }

    public void setStoreId(UUID storeId) {
        this.storeId = storeId;
    }

    @Override
    public String toString() {
        // List elements print through their own toString methods, and a null field prints as the
        // word null.
        return "BulkOrdersRequest [orderCountPerTimeWindow=" + orderCountPerTimeWindow
                + ", timeWindowInSec=" + timeWindowInSec
                + ", cashOrdersPercent=" + cashOrdersPercent
                + ", cards=" + cards
                + ", startTimeSec=" + startTimeSec
                + ", endTimeSec=" + endTimeSec
                + ", employeeUserId=" + employeeUserId
                + ", storeDeviceId=" + storeDeviceId
                + ", cardTxnsAction=" + cardTxnsAction
                + ", storeId=" + storeId + "]";
    }

    /**
     * Writes this object as compressed JSON: the byte count followed by the bytes.
     */
    public void writeToParcel(Parcel out, int flags) {
        // The elapsed time logged below covers JSON conversion, compression and both parcel
        // writes.
        long startTimeMillis = System.currentTimeMillis();
        try {
            // Gson reads every instance field, including each card in the list and the storeId, so
            // the JSON grows with the number of cards.
            String json =
                    Utils.getGsonObject().toJson(this);
            byte[] data = Utils.compress(json);
            // The count goes first because createFromParcel uses this int to size its buffer
            // before readByteArray fills it.
            out.writeInt(data.length);
            out.writeByteArray(data);
            long writeTime = System.currentTimeMillis();
            // size is a character count of the JSON and compressedSize a byte count: a
            // 1200-character JSON that compresses to 300 bytes logs size:1200 compressedSize:300.
            Log.d(TAG, " MEASURE_TIME Total write time " + (writeTime - startTimeMillis) + " size:" + json.length() + " compressedSize:" + data.length);
        } catch (IOException e) {
            // A compression failure is only printed; nothing is written for this object and no
            // exception reaches the caller.
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 because the parcel holds only plain bytes and no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this public static final field by the name CREATOR when it rebuilds a request
     * from a parcel.
     */
    public static final Parcelable.Creator<BulkOrdersRequest> CREATOR = new Parcelable.Creator<BulkOrdersRequest>() {
        // Called when a parcel holds an array of these objects; it only allocates the array, and
        // every slot stays null until filled.
        public BulkOrdersRequest[] newArray(int size) {
            return new BulkOrdersRequest[size];
        }

        public BulkOrdersRequest createFromParcel(Parcel in) {

            long startTimeMillis = System.currentTimeMillis();
            byte[] data;
            BulkOrdersRequest belvinoEntity = null;
            // The int written first by writeToParcel sizes this buffer, and readByteArray then
            // requires an array of exactly that length.
            data = new byte[in.readInt()];
            in.readByteArray(data);
            try {
                // Decompression and parsing share one try block, so a failure in either is printed
                // and leaves belvinoEntity null, which the caller receives.
                String jsonString = Utils.decompress(data);
                Log.d(TAG, " MEASURE_TIME Received bytes " + data.length + " json size:" + jsonString.length());
                // Gson builds the object from the JSON fields, so any field absent from the JSON
                // stays null as the no-argument constructor left it.
                belvinoEntity = Utils.getGsonObject().fromJson(jsonString, BulkOrdersRequest.class);
                Log.d(TAG, " Gson Json string size:" + jsonString.length());
                long gsonReadTime = System.currentTimeMillis();
                Log.d(TAG, " MEASURE_TIME Total read time " + (gsonReadTime - startTimeMillis));
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return belvinoEntity;
        }
    };
}
