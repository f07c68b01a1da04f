/*
 * Holds a map of string attributes for a range bounded by a start string and an end string, and
 * moves it across Android Parcels. Writing turns the whole object into JSON with the Gson instance
 * from Utils, compresses that JSON, and writes an int count followed by the byte array. CREATOR
 * reads the same layout back in the same order, so any change to one side must be matched on the
 * other.
 */
package co.belvino.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import co.belvino.model.Utils;

import java.io.IOException;
import java.util.Map;

public class BinRangeAttributes implements Parcelable {
    private static final String TAG = BinRangeAttributes.class.getSimpleName();
    /**
     * Stored as given by the constructor or setter, so the caller's map and this object share one
     * instance, and later changes to either show in both.
     */
    protected Map<String, String> attributes;

    protected String binStart;

    protected String binEnd;

    public BinRangeAttributes(Map<String, String> attributes, String binStart, String binEnd) {
        this();
        this.attributes = attributes;
        this.binStart = binStart;
        this.binEnd = binEnd;
    }

    public BinRangeAttributes() {
        super();
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public String getBinStart() {
        return binStart;
    }

    public void setBinStart(String binStart) {
        this.binStart = binStart;
    }

    public String getBinEnd() {
        return binEnd;
    }

    public void setBinEnd(String binEnd) {
        this.binEnd = binEnd;
    }

    @Override
    public String toString() {
        return "BinRangeAttributes [attributes=" + attributes + ", binStart=" + binStart
                + ", binEnd=" + binEnd + "]";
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
            // The count goes first because createFromParcel sizes its buffer from this int before
            // calling readByteArray, which expects an array of exactly that length.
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

    /**
     * Android finds this public static final field by the name CREATOR when it rebuilds the object
     * from a parcel.
     */
    public static final Parcelable.Creator<BinRangeAttributes> CREATOR = new Parcelable.Creator<BinRangeAttributes>() {
        public BinRangeAttributes[] newArray(int size) {
            return new BinRangeAttributes[size];
        }

        public BinRangeAttributes createFromParcel(Parcel in) {

            long startTimeMillis = System.currentTimeMillis();
            byte[] data;
            BinRangeAttributes belvinoEntity = null;
            data = new byte[in.readInt()];
            in.readByteArray(data);
            try {
                String jsonString = Utils.decompress(data);
                Log.d(TAG, " MEASURE_TIME Received bytes " + data.length + " json size:" + jsonString.length());
                // If decompression or parsing throws, the exception is caught below and
                // belvinoEntity keeps its initial null, which is then returned.
                belvinoEntity = Utils.getGsonObject().fromJson(jsonString, BinRangeAttributes.class);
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
