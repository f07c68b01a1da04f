/*
 * Describes a named, identified bundle made of a list of feature names, a string-to-string config
 * map and creation and update timestamps. Besides plain accessors, toString renders the two
 * timestamps in a readable 12-hour form. Parcel transport turns the whole object into Gson JSON,
 * compresses it through Utils, and writes an int count and then the bytes, which CREATOR reads
 * back in the same order.
 */
package co.belvino.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import co.belvino.model.Utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BundledFeatures implements Parcelable {
    private static final String TAG = BundledFeatures.class.getSimpleName();
    /**
     * Calendar is mutable and held by reference, so changing a Calendar returned by a getter
     * changes this object too.
     */
    protected Calendar createdAt;
    protected Calendar updatedAt;

    protected List<String> featureList;
    /**
     * The list and the map are stored independently; nothing here links the map's keys to the
     * entries of featureList.
     */
    protected Map<String, String> featureConfig;

    /**
     * bundle feature name
     */
    protected String name;

    /**
     * bundle unique identifier
     */
    protected UUID id;

    /**
     * Assigns each argument directly with no checks or copies, so null timestamps and empty
     * collections are accepted.
     */
    public BundledFeatures(Calendar createdAt, Calendar updatedAt,
                           List<String> featureList, Map<String, String> featureConfig, String name, UUID id) {
        this();
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.featureList = featureList;
        this.featureConfig = featureConfig;
        this.name = name;
        this.id = id;
    }

    public BundledFeatures() {
        super();
    }

    public Calendar getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Calendar createdAt) {
        this.createdAt = createdAt;
    }

    public Calendar getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Calendar updatedAt) {
        this.updatedAt = updatedAt;
    }

    public List<String> getFeatureList() {
        return featureList;
    }

    public void setFeatureList(List<String> featureList) {
        this.featureList = featureList;
    }

    public Map<String, String> getFeatureConfig() {
        return featureConfig;
    }

    public void setFeatureConfig(Map<String, String> featureConfig) {
        this.featureConfig = featureConfig;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    @Override
    public String toString() {
        // A new formatter is made on each call; the pattern uses a 12-hour clock with an AM/PM
        // marker, so 14:05 prints as 02:05 PM.
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
        // Only the instant from getTime() reaches the formatter, so the time prints in the
        // formatter's default time zone, not the Calendar's own zone; a null timestamp prints as
        // null instead of throwing.
        String createdAtTxt = (this.createdAt == null) ? "null" : formatter.format(this.createdAt.getTime());
        String updatedAtTxt = (this.updatedAt == null) ? "null" : formatter.format(this.updatedAt.getTime());
        return "BundledFeatures [createdAt=" + createdAtTxt
                + ", updatedAt=" + updatedAtTxt
                + ", featureList=" + featureList
                + ", featureConfig=" + featureConfig
                + ", name=" + name
                + ", id=" + id + "]";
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
            // readByteArray fills it.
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

    public static final Parcelable.Creator<BundledFeatures> CREATOR = new Parcelable.Creator<BundledFeatures>() {
        public BundledFeatures[] newArray(int size) {
            return new BundledFeatures[size];
        }

        public BundledFeatures createFromParcel(Parcel in) {

            long startTimeMillis = System.currentTimeMillis();
            byte[] data;
            BundledFeatures belvinoEntity = null;
            // The leading int sets the buffer length, which must equal the length readByteArray
            // finds in the parcel.
            data = new byte[in.readInt()];
            in.readByteArray(data);
            try {
                String jsonString = Utils.decompress(data);
                Log.d(TAG, " MEASURE_TIME Received bytes " + data.length + " json size:" + jsonString.length());
                // A failure here or in decompression is caught below, leaving belvinoEntity null
                // as the returned value.
                belvinoEntity = Utils.getGsonObject().fromJson(jsonString, BundledFeatures.class);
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
