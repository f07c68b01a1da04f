/*
 * Holds a single line of display text with an optional bold flag, used as list entries by the
 * listing and description models. It parcels itself as a count-prefixed, compressed JSON blob
 * through the same write-then-read sequence as the other models, and its CREATOR returns null if
 * decoding fails.
 */
package co.belvino.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import co.belvino.model.Utils;

import java.io.IOException;

public class BundledFeaturesContentBulletPoint implements Parcelable {
    private static final String TAG = BundledFeaturesContentBulletPoint.class.getSimpleName();

    /**
     * Boxed, so an entry without the flag stays null; isBold hands that null out unchanged and
     * unboxing it would throw.
     */
    protected Boolean bold;

    protected String text;

    /**
     * Both arguments are stored as given, including null.
     */
    public BundledFeaturesContentBulletPoint(Boolean bold, String text) {
        this();
        this.bold = bold;
        this.text = text;
    }

    public BundledFeaturesContentBulletPoint() {
    }

    public Boolean isBold() {
        return bold;
    }

    public void setBold(Boolean bold) {
        this.bold = bold;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return "BundledFeaturesContentBulletPoint [bold=" + bold + ", text=" + text + "]";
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
            String jsonString = Utils.getGsonObject().toJson(BundledFeaturesContentBulletPoint.this);
            byte [] bytes = Utils.compress(jsonString);
            // Writes the count that createFromParcel reads first to size its buffer.
            dest.writeInt(bytes.length);
            dest.writeByteArray(bytes);
            Log.d(TAG, " MEASURE_TIME Total write time " + (System.currentTimeMillis() - startTime) +
                    " size:"+jsonString.length()+" compressedSize:"+bytes.length);
        } catch (IOException e) {
            // Only IOException is caught here; after it nothing for this object is in the parcel.
            e.printStackTrace();
        }
    }

    public static final Creator<BundledFeaturesContentBulletPoint> CREATOR
            = new Creator<BundledFeaturesContentBulletPoint>() {

        public BundledFeaturesContentBulletPoint[] newArray(int size) {
            return new BundledFeaturesContentBulletPoint[size];
        }


        @Override
        public BundledFeaturesContentBulletPoint createFromParcel(Parcel source) {
            BundledFeaturesContentBulletPoint model = null;
            long startTime = System.currentTimeMillis();
            int size = source.readInt();
            byte []rcvdBytes = new byte[size];
            // Outside the try, so a buffer whose length differs from the written array throws to
            // the caller.
            source.readByteArray(rcvdBytes);
            try {
                String jsonString = Utils.decompress(rcvdBytes);
                Log.d(TAG, " MEASURE_TIME Received bytes "+rcvdBytes.length+" json size:"+jsonString.length());
                model = Utils.getGsonObject().fromJson(jsonString, BundledFeaturesContentBulletPoint.class);
                Log.d(TAG, " Gson Json string size:"+jsonString.length());
                Log.d(TAG, " MEASURE_TIME Total read time " + (System.currentTimeMillis() - startTime));
            }catch (Exception e) {
                e.printStackTrace();
            }
            // null when decompression or parsing threw.
            return model;
        }
    };

}
