/*
 * Groups a subscription-status object, a list of app store entries, a list of description entries
 * and a list of downgrade reason strings. The class only holds these values and nests other model
 * objects, which Gson walks into when the whole tree is serialized. Parcel transport writes the
 * compressed JSON as an int count followed by the bytes, and CREATOR reads them back in that
 * order, returning null if decoding fails.
 */
package co.belvino.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import co.belvino.model.Utils;

import java.io.IOException;
import java.util.List;

public class BundledFeaturesContent implements Parcelable {
    private static final String TAG = BundledFeaturesContent.class.getSimpleName();
    /**
     * bundled feature subscription status for a merchant
     */
    protected BundledFeaturesSubscriptionStatus business;

    /**
     * appStore Bundle
     */
    protected List<BundledFeaturesContentAppStore> appStore;

    /**
     * app description
     */
    protected List<BundledFeaturesContentDescription> description;

    /**
     * A list of plain strings, written to JSON as an array of strings alongside the other fields.
     */
    protected List<String> downgradeReasons;

    /**
     * Stores every argument by reference with no checks, so the caller's lists and this object
     * share the same instances.
     */
    public BundledFeaturesContent(BundledFeaturesSubscriptionStatus business,
                                  List<BundledFeaturesContentAppStore> appStore,
                                  List<BundledFeaturesContentDescription> description,
                                  List<String> downgradeReasons) {
        this();
        this.business = business;
        this.appStore = appStore;
        this.description = description;
        this.downgradeReasons = downgradeReasons;
    }

    public BundledFeaturesContent() {
        super();
    }

    public BundledFeaturesSubscriptionStatus getBusiness() {
        return business;
    }

    public void setBusiness(BundledFeaturesSubscriptionStatus business) {
        this.business = business;
    }

    public List<BundledFeaturesContentAppStore> getAppStore() {
        return appStore;
    }

    public void setAppStore(List<BundledFeaturesContentAppStore> appStore) {
        this.appStore = appStore;
    }

    public List<BundledFeaturesContentDescription> getDescription() {
        return description;
    }

    public void setDescription(List<BundledFeaturesContentDescription> description) {
        this.description = description;
    }

    public List<String> getDowngradeReasons() {
        return downgradeReasons;
    }

    public void setDowngradeReasons(List<String> downgradeReasons) {
        this.downgradeReasons = downgradeReasons;
    }

    @Override
    public String toString() {
        // Nested objects and list elements print through their own toString methods, and a null
        // field prints as the word null.
        return "BundledFeaturesContent [business=" + business
                + ", appStore=" + appStore
                + ", description=" + description
                + ", downgradeReasons=" + downgradeReasons
                + "]";
    }

    /**
     * Writes this object as compressed JSON: the byte count followed by the bytes.
     */
    public void writeToParcel(Parcel out, int flags) {
        // The elapsed time logged below covers JSON conversion, compression and both parcel
        // writes.
        long startTimeMillis = System.currentTimeMillis();
        try {
            // Gson serializes the nested business object and every element of the three lists
            // along with this object, so the parcel carries the whole tree in one byte array.
            String json =
                    Utils.getGsonObject().toJson(this);
            byte[] data = Utils.compress(json);
            // The count goes first because createFromParcel sizes its buffer from it; a
            // 1200-character JSON that compresses to 300 bytes writes 300 here, and the log
            // reports size:1200 compressedSize:300.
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
    public static final Parcelable.Creator<BundledFeaturesContent> CREATOR = new Parcelable.Creator<BundledFeaturesContent>() {
        public BundledFeaturesContent[] newArray(int size) {
            return new BundledFeaturesContent[size];
        }

        public BundledFeaturesContent createFromParcel(Parcel in) {

            long startTimeMillis = System.currentTimeMillis();
            byte[] data;
            BundledFeaturesContent belvinoEntity = null;
            // The leading int sets the buffer length, which must equal the length readByteArray
            // finds in the parcel.
            data = new byte[in.readInt()];
            in.readByteArray(data);
            try {
                String jsonString = Utils.decompress(data);
                Log.d(TAG, " MEASURE_TIME Received bytes " + data.length + " json size:" + jsonString.length());
                // Gson rebuilds the nested objects and lists from the JSON, so any field absent
                // from the JSON stays null, and any failure leaves the returned value null.
                belvinoEntity = Utils.getGsonObject().fromJson(jsonString, BundledFeaturesContent.class);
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
