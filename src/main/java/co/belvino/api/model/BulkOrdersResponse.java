/*
 * Holds the result of a bulk order run: a list of created order UUIDs and a separate count. The
 * count is its own field, and nothing here keeps it equal to the list's size. Parcel transport
 * writes Gson JSON compressed through Utils as an int count followed by the bytes, and CREATOR
 * reads them back in that order, returning null if decoding fails.
 */
package co.belvino.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import co.belvino.model.Utils;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

public class BulkOrdersResponse implements Parcelable {
    private static final String TAG = BulkOrdersResponse.class.getSimpleName();
    /**
     * List of newly created orders
     */
    protected List<UUID> ordersCreated;

    /**
     * number of orders created
     */
    protected Long numCreated;

    /**
     * Stores both values as given; numCreated is not checked against the size of ordersCreated,
     * and the list is kept by reference.
     */
    public BulkOrdersResponse(List<UUID> ordersCreated, Long numCreated) {
        this();
        this.ordersCreated = ordersCreated;
        this.numCreated = numCreated;
    }

    public BulkOrdersResponse() {
        super();
    }

    public List<UUID> getOrdersCreated() {
        return ordersCreated;
    }

    public void setOrdersCreated(List<UUID> ordersCreated) {
        this.ordersCreated = ordersCreated;
    }

    public Long getNumCreated() {
        return numCreated;
    }

    public void setNumCreated(Long numCreated) {
        this.numCreated = numCreated;
    }

    @Override
    public String toString() {
        // Each UUID in the list prints through its own toString, and a null list prints as the
        // word null.
        return "BulkOrdersResponse [ordersCreated=" + ordersCreated
                + ", numCreated=" + numCreated + "]";
    }

    /**
     * Writes this object as compressed JSON: the byte count followed by the bytes.
     */
    public void writeToParcel(Parcel out, int flags) {
        // The elapsed time logged below covers JSON conversion, compression and both parcel
        // writes.
        long startTimeMillis = System.currentTimeMillis();
        try {
            String json =
                    Utils.getGsonObject().toJson(this);
            byte[] data = Utils.compress(json);
            // The count goes first because createFromParcel sizes its buffer from it before
            // readByteArray fills that buffer.
            out.writeInt(data.length);
            out.writeByteArray(data);
            long writeTime = System.currentTimeMillis();
            Log.d(TAG, " MEASURE_TIME Total write time " + (writeTime - startTimeMillis) + " size:" + json.length() + " compressedSize:" + data.length);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 because the parcel holds only plain bytes and no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<BulkOrdersResponse> CREATOR = new Parcelable.Creator<BulkOrdersResponse>() {
        public BulkOrdersResponse[] newArray(int size) {
            return new BulkOrdersResponse[size];
        }

        public BulkOrdersResponse createFromParcel(Parcel in) {

            long startTimeMillis = System.currentTimeMillis();
            byte[] data;
            BulkOrdersResponse belvinoEntity = null;
            // The leading int sets the buffer length, which must equal the length readByteArray
            // finds in the parcel.
            data = new byte[in.readInt()];
            in.readByteArray(data);
            try {
                String jsonString = Utils.decompress(data);
                Log.d(TAG, " MEASURE_TIME Received bytes " + data.length + " json size:" + jsonString.length());
                // Any failure in decompression or parsing is caught below, so the method then
                // returns null.
                belvinoEntity = Utils.getGsonObject().fromJson(jsonString, BulkOrdersResponse.class);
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
