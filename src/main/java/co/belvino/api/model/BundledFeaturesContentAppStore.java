/*
 * Holds one app-store listing of a bundled-features package as plain mutable fields, with nested
 * lists of add-ons and bullet points, and moves it across Android Parcels as one blob.
 * writeToParcel turns the whole object graph, nested lists included, into a JSON string with the
 * shared Gson object from Utils, passes it to Utils.compress, and writes the byte count followed
 * by the bytes. CREATOR.createFromParcel repeats those steps backwards in the same order, so the
 * two methods must be changed together. Getters and setters hand the stored references in and out
 * without copying them.
 */
package co.belvino.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import co.belvino.model.Utils;

import java.io.IOException;
import java.util.List;

public class BundledFeaturesContentAppStore implements Parcelable {
    private static final String TAG = BundledFeaturesContentAppStore.class.getSimpleName();

    /**
     * Add-on entries are serialised inside this object's JSON, so each add-on's own Parcelable
     * methods are not used when a listing is parcelled; a null list stays null.
     */
    protected List<BundledFeaturesContentAppStoreAddon> addOns;

    protected List<BundledFeaturesContentBulletPoint> otherFeatures;

    protected String bundledFeaturesId;

    protected String key;

    protected String name;

    protected String company;

    protected String description;

    /**
     * Price, unit and subtitle are all stored as text, so no arithmetic or currency parsing
     * happens in this class.
     */
    protected String price;

    protected String priceUnit;

    protected String pricingSubtitle;

    /**
     * Colour and image values are kept as the raw strings received; nothing here parses or
     * validates them.
     */
    protected String textColor;

    protected String backgroundColor;

    protected String backgroundImageUrl;

    protected String basicBundledFeaturesId;

    protected String icon;

    /**
     * Assigns every field straight from its argument; the two lists are stored by reference, so
     * later changes to the caller's lists show through getAddOns and getOtherFeatures.
     */
    public BundledFeaturesContentAppStore(List<BundledFeaturesContentAppStoreAddon> addOns, List<BundledFeaturesContentBulletPoint> otherFeatures, String bundledFeaturesId, String key, String name, String company, String description, String price, String priceUnit, String pricingSubtitle, String textColor, String backgroundColor, String backgroundImageUrl, String basicBundledFeaturesId, String icon) {
        this();
        this.addOns = addOns;
        this.otherFeatures = otherFeatures;
        this.bundledFeaturesId = bundledFeaturesId;
        this.key = key;
        this.name = name;
        this.company = company;
        this.description = description;
        this.price = price;
        this.priceUnit = priceUnit;
        this.pricingSubtitle = pricingSubtitle;
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
        this.backgroundImageUrl = backgroundImageUrl;
        this.basicBundledFeaturesId = basicBundledFeaturesId;
        this.icon = icon;
    }

    /**
     * Leaves every field null; it is also reached through this() from the full constructor, and
     * Gson can use it when building an instance from JSON.
     */
    public BundledFeaturesContentAppStore() {
    }

    public List<BundledFeaturesContentAppStoreAddon> getAddOns() {
        return addOns;
    }

    public void setAddOns(List<BundledFeaturesContentAppStoreAddon> addOns) {
        this.addOns = addOns;
    }

    public List<BundledFeaturesContentBulletPoint> getOtherFeatures() {
        return otherFeatures;
    }

    public void setOtherFeatures(List<BundledFeaturesContentBulletPoint> otherFeatures) {
        this.otherFeatures = otherFeatures;
    }

    public String getBundledFeaturesId() {
        return bundledFeaturesId;
    }

    public void setBundledFeaturesId(String bundledFeaturesId) {
        this.bundledFeaturesId = bundledFeaturesId;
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

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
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

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getBackgroundImageUrl() {
        return backgroundImageUrl;
    }

    public void setBackgroundImageUrl(String backgroundImageUrl) {
        this.backgroundImageUrl = backgroundImageUrl;
    }

    public String getBasicBundledFeaturesId() {
        return basicBundledFeaturesId;
    }

    public void setBasicBundledFeaturesId(String basicBundledFeaturesId) {
        this.basicBundledFeaturesId = basicBundledFeaturesId;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    @Override
    public String toString() {
        // Concatenates every field; the lists print through their elements' own toString, and
        // unset fields appear as the text null.
        return "BundledFeaturesContentAppStore [addOns=" + addOns + ", otherFeatures=" + otherFeatures
                + ", bundledFeaturesId=" + bundledFeaturesId + ", key=" + key + ", name=" + name + ", company="
                + company + ", description=" + description + ", price=" + price + ", priceUnit=" + priceUnit
                + ", pricingSubtitle=" + pricingSubtitle + ", textColor=" + textColor + ", backgroundColor="
                + backgroundColor + ", backgroundImageUrl=" + backgroundImageUrl + ", basicBundledFeaturesId="
                + basicBundledFeaturesId + ", icon=" + icon + "]";
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcelled content is only an int and a byte array, with no file
        // descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Start time for the debug log of how long serialisation plus compression took.
        long startTime = System.currentTimeMillis();
        try {
            // Parcel payload: length-prefixed compressed JSON
            String jsonString = Utils.getGsonObject().toJson(BundledFeaturesContentAppStore.this);
            // If compression throws IOException, the catch below only prints the trace and nothing
            // is written to dest for this object.
            byte [] bytes = Utils.compress(jsonString);
            // The explicit count comes first because createFromParcel must size its array before
            // calling readByteArray, which expects an array of exactly the written length.
            dest.writeInt(bytes.length);
            dest.writeByteArray(bytes);
            // jsonString.length() counts characters while bytes.length counts compressed bytes, so
            // a line such as size:1200 compressedSize:400 compares different units.
            Log.d(TAG, " MEASURE_TIME Total write time " + (System.currentTimeMillis() - startTime) +
                    " size:"+jsonString.length()+" compressedSize:"+bytes.length);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static final Creator<BundledFeaturesContentAppStore> CREATOR
            = new Creator<BundledFeaturesContentAppStore>() {

        public BundledFeaturesContentAppStore[] newArray(int size) {
            return new BundledFeaturesContentAppStore[size];
        }


        @Override
        public BundledFeaturesContentAppStore createFromParcel(Parcel source) {
            // Stays null when decompression or JSON parsing fails, and that null is what the
            // caller receives.
            BundledFeaturesContentAppStore model = null;
            long startTime = System.currentTimeMillis();
            // Reads must follow the write order: the int count first, then the array; a negative
            // count would make the allocation below throw NegativeArraySizeException, outside the
            // try.
            int size = source.readInt();
            byte []rcvdBytes = new byte[size];
            // Sits outside the try, so a length mismatch here throws to the caller instead of
            // producing a null result.
            source.readByteArray(rcvdBytes);
            try {
                String jsonString = Utils.decompress(rcvdBytes);
                Log.d(TAG, " MEASURE_TIME Received bytes "+rcvdBytes.length+" json size:"+jsonString.length());
                // Gson rebuilds the nested add-on and bullet-point lists from the same JSON, so
                // this single call restores the whole graph.
                model = Utils.getGsonObject().fromJson(jsonString, BundledFeaturesContentAppStore.class);
                Log.d(TAG, " Gson Json string size:"+jsonString.length());
                Log.d(TAG, " MEASURE_TIME Total read time " + (System.currentTimeMillis() - startTime));
            }catch (Exception e) {
                e.printStackTrace();
            }
            return model;
        }
    };

}
