/*
 * Holds the data for a switch from one bundled-features id to another: a list of reason strings, a
 * free-text body, and the new and old ids. Like the other models it parcels itself as a
 * count-prefixed compressed JSON blob that CREATOR reads back in the same order, and it yields
 * null when decoding fails.
 */
package co.belvino.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import co.belvino.model.Utils;

import java.io.IOException;
import java.util.List;

public class BundledFeaturesDowngradeForm implements Parcelable {
    private static final String TAG = BundledFeaturesDowngradeForm.class.getSimpleName();

    /**
     * Reason strings kept as given; the list may be null or empty and is not copied.
     */
    protected List<String> downgradeReasons;

    protected String body;

    /**
     * newBundledFeaturesId and oldBundledFeaturesId are independent strings; nothing here checks
     * that they differ or are set.
     */
    protected String newBundledFeaturesId;

    protected String oldBundledFeaturesId;

    /**
     * Argument order is reasons, body, new id, old id; swapping the two id arguments still
     * compiles because both are strings.
     */
    public BundledFeaturesDowngradeForm(List<String> downgradeReasons, String body, String newBundledFeaturesId, String oldBundledFeaturesId) {
        this();
        this.downgradeReasons = downgradeReasons;
        this.body = body;
        this.newBundledFeaturesId = newBundledFeaturesId;
        this.oldBundledFeaturesId = oldBundledFeaturesId;
    }

    public BundledFeaturesDowngradeForm() {
    }

    public List<String> getDowngradeReasons() {
        return downgradeReasons;
    }

    public void setDowngradeReasons(List<String> downgradeReasons) {
        this.downgradeReasons = downgradeReasons;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getNewBundledFeaturesId() {
        return newBundledFeaturesId;
    }

    public void setNewBundledFeaturesId(String newBundledFeaturesId) {
        this.newBundledFeaturesId = newBundledFeaturesId;
    }

    public String getOldBundledFeaturesId() {
        return oldBundledFeaturesId;
    }

    public void setOldBundledFeaturesId(String oldBundledFeaturesId) {
        this.oldBundledFeaturesId = oldBundledFeaturesId;
    }

    @Override
    public String toString() {
        // Prints the body text and both ids in full.
        return "BundledFeaturesDowngradeForm [downgradeReasons=" + downgradeReasons + ", body=" + body
                + ", newBundledFeaturesId=" + newBundledFeaturesId + ", oldBundledFeaturesId=" + oldBundledFeaturesId
                + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        long startTime = System.currentTimeMillis();
        try {
            // Parcel payload: length-prefixed compressed JSON
            String jsonString = Utils.getGsonObject().toJson(BundledFeaturesDowngradeForm.this);
            byte [] bytes = Utils.compress(jsonString);
            // Count first so createFromParcel can size its buffer to the exact array length.
            dest.writeInt(bytes.length);
            dest.writeByteArray(bytes);
            Log.d(TAG, " MEASURE_TIME Total write time " + (System.currentTimeMillis() - startTime) +
                    " size:"+jsonString.length()+" compressedSize:"+bytes.length);
        } catch (IOException e) {
            // Reached only on IOException, after which nothing for this object has been written.
            e.printStackTrace();
        }
    }

    public static final Creator<BundledFeaturesDowngradeForm> CREATOR
            = new Creator<BundledFeaturesDowngradeForm>() {

        public BundledFeaturesDowngradeForm[] newArray(int size) {
            return new BundledFeaturesDowngradeForm[size];
        }


        @Override
        public BundledFeaturesDowngradeForm createFromParcel(Parcel source) {
            BundledFeaturesDowngradeForm model = null;
            long startTime = System.currentTimeMillis();
            // The first value read must be the count written by writeToParcel.
            int size = source.readInt();
            byte []rcvdBytes = new byte[size];
            // Outside the try, so a length mismatch throws to the caller rather than yielding
            // null.
            source.readByteArray(rcvdBytes);
            try {
                String jsonString = Utils.decompress(rcvdBytes);
                Log.d(TAG, " MEASURE_TIME Received bytes "+rcvdBytes.length+" json size:"+jsonString.length());
                model = Utils.getGsonObject().fromJson(jsonString, BundledFeaturesDowngradeForm.class);
                Log.d(TAG, " Gson Json string size:"+jsonString.length());
                Log.d(TAG, " MEASURE_TIME Total read time " + (System.currentTimeMillis() - startTime));
            }catch (Exception e) {
                e.printStackTrace();
            }
            // null if decompression or parsing threw.
            return model;
        }
    };

}
