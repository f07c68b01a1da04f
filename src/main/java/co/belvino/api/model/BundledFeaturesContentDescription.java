/*
 * Holds one plan description: a popularity flag, a sort order, full and concise text with matching
 * bullet-point lists, and price text. The whole object, bullet lists included, becomes one JSON
 * string that Utils.compress turns into bytes, written as a count followed by the bytes.
 * CREATOR.createFromParcel reads the count, reads that many bytes, and hands them to
 * Utils.decompress and the shared Gson object to rebuild the object. Write and read steps must
 * stay in matching order.
 */
package co.belvino.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import co.belvino.model.Utils;

import java.io.IOException;
import java.util.List;

public class BundledFeaturesContentDescription implements Parcelable {
    private static final String TAG = BundledFeaturesContentDescription.class.getSimpleName();

    /**
     * Boxed Boolean; the getter isIsPopular returns it unchanged, so it may be null.
     */
    protected Boolean isPopular;

    /**
     * Full and concise bullets are separate lists, each possibly null, stored and returned without
     * copying.
     */
    protected List<BundledFeaturesContentBulletPoint> bullets;

    protected List<BundledFeaturesContentBulletPoint> conciseBullets;

    /**
     * Boxed Long, so a missing order is null and comparing or unboxing it needs a null check
     * first.
     */
    protected Long order;

    protected String key;

    protected String name;

    protected String description;

    /**
     * Shorter text variant kept alongside description; both are plain strings with no length rule
     * here.
     */
    protected String conciseDescription;

    protected String price;

    protected String priceUnit;

    protected String pricingSubtitle;

    /**
     * Copies argument references straight into fields; both lists stay shared with the caller.
     */
    public BundledFeaturesContentDescription(Boolean isPopular, List<BundledFeaturesContentBulletPoint> bullets, List<BundledFeaturesContentBulletPoint> conciseBullets, Long order, String key, String name, String description, String conciseDescription, String price, String priceUnit, String pricingSubtitle) {
        this();
        this.isPopular = isPopular;
        this.bullets = bullets;
        this.conciseBullets = conciseBullets;
        this.order = order;
        this.key = key;
        this.name = name;
        this.description = description;
        this.conciseDescription = conciseDescription;
        this.price = price;
        this.priceUnit = priceUnit;
        this.pricingSubtitle = pricingSubtitle;
    }

    public BundledFeaturesContentDescription() {
    }

    public Boolean isIsPopular() {
        return isPopular;
    }

    public void setIsPopular(Boolean isPopular) {
        this.isPopular = isPopular;
    }

    public List<BundledFeaturesContentBulletPoint> getBullets() {
        return bullets;
    }

    public void setBullets(List<BundledFeaturesContentBulletPoint> bullets) {
        this.bullets = bullets;
    }

    public List<BundledFeaturesContentBulletPoint> getConciseBullets() {
        return conciseBullets;
    }

    public void setConciseBullets(List<BundledFeaturesContentBulletPoint> conciseBullets) {
        this.conciseBullets = conciseBullets;
    }

    public Long getOrder() {
        return order;
    }

    public void setOrder(Long order) {
        this.order = order;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getConciseDescription() {
        return conciseDescription;
    }

    public void setConciseDescription(String conciseDescription) {
        this.conciseDescription = conciseDescription;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getPriceUnit() {
        return priceUnit;
    }

    public void setPriceUnit(String priceUnit) {
        this.priceUnit = priceUnit;
    }

    public String getPricingSubtitle() {
        return pricingSubtitle;
    }

    public void setPricingSubtitle(String pricingSubtitle) {
        this.pricingSubtitle = pricingSubtitle;
    }

    @Override
    public String toString() {
        // Lists print through each bullet point's own toString, giving nested bracketed text.
        return "BundledFeaturesContentDescription [isPopular=" + isPopular + ", bullets=" + bullets
                + ", conciseBullets=" + conciseBullets + ", order=" + order + ", key=" + key + ", name=" + name
                + ", description=" + description + ", conciseDescription=" + conciseDescription + ", price=" + price
                + ", priceUnit=" + priceUnit + ", pricingSubtitle=" + pricingSubtitle + "]";
    }

    @Override
    public int describeContents() {
        // 0, as the parcel holds only an int and a byte array.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        long startTime = System.currentTimeMillis();
        try {
            // Parcel payload: length-prefixed compressed JSON
            String jsonString = Utils.getGsonObject().toJson(BundledFeaturesContentDescription.this);
            byte [] bytes = Utils.compress(jsonString);
            // The count goes first so the reader can allocate a buffer of exactly this length
            // before readByteArray.
            dest.writeInt(bytes.length);
            dest.writeByteArray(bytes);
            Log.d(TAG, " MEASURE_TIME Total write time " + (System.currentTimeMillis() - startTime) +
                    " size:"+jsonString.length()+" compressedSize:"+bytes.length);
        } catch (IOException e) {
            // Only IOException lands here; nothing is written for this object in that case.
            e.printStackTrace();
        }
    }

    public static final Creator<BundledFeaturesContentDescription> CREATOR
            = new Creator<BundledFeaturesContentDescription>() {

        public BundledFeaturesContentDescription[] newArray(int size) {
            return new BundledFeaturesContentDescription[size];
        }


        @Override
        public BundledFeaturesContentDescription createFromParcel(Parcel source) {
            BundledFeaturesContentDescription model = null;
            long startTime = System.currentTimeMillis();
            // Must be read before the bytes, mirroring writeToParcel.
            int size = source.readInt();
            byte []rcvdBytes = new byte[size];
            source.readByteArray(rcvdBytes);
            try {
                String jsonString = Utils.decompress(rcvdBytes);
                Log.d(TAG, " MEASURE_TIME Received bytes "+rcvdBytes.length+" json size:"+jsonString.length());
                // Gson also rebuilds both bullet lists from the nested JSON arrays.
                model = Utils.getGsonObject().fromJson(jsonString, BundledFeaturesContentDescription.class);
                Log.d(TAG, " Gson Json string size:"+jsonString.length());
                Log.d(TAG, " MEASURE_TIME Total read time " + (System.currentTimeMillis() - startTime));
            }catch (Exception e) {
                // Catches any exception from decompression or parsing, leaving model null.
                e.printStackTrace();
            }
            return model;
        }
    };

}
