/*
 * Holds one add-on offer shown with an app-store listing: an alacarte flag, two image URLs, title,
 * description and price text. writeToParcel serialises it with the shared Gson object, compresses
 * the JSON through Utils and writes the byte count followed by the bytes; CREATOR.createFromParcel
 * reads them back in that order, decompresses and parses. When nested in a
 * BundledFeaturesContentAppStore, an add-on travels inside that listing's JSON instead of through
 * these methods.
 */
package co.belvino.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import co.belvino.model.Utils;

import java.io.IOException;

public class BundledFeaturesContentAppStoreAddon implements Parcelable {
    private static final String TAG = BundledFeaturesContentAppStoreAddon.class.getSimpleName();

    /**
     * Boxed Boolean, so an add-on without the flag keeps null rather than false.
     */
    protected Boolean alacarte;

    protected String imgUrl;

    protected String imgUrlPng;

    protected String title;

    protected String description;

    protected String price;

    protected String priceUnit;

    protected String pricingSubtitle;

    /**
     * Stores each argument as given; a null alacarte stays null and is not turned into false.
     */
    public BundledFeaturesContentAppStoreAddon(Boolean alacarte, String imgUrl, String imgUrlPng, String title, String description, String price, String priceUnit, String pricingSubtitle) {
        this();
        this.alacarte = alacarte;
        this.imgUrl = imgUrl;
        this.imgUrlPng = imgUrlPng;
        this.title = title;
        this.description = description;
        this.price = price;
        this.priceUnit = priceUnit;
        this.pricingSubtitle = pricingSubtitle;
    }

    public BundledFeaturesContentAppStoreAddon() {
    }

    /**
     * Named like a boolean getter but returns the wrapper, so using it directly in a condition
     * throws NullPointerException when the flag is unset.
     */
    public Boolean isAlacarte() {
        return alacarte;
    }

    public void setAlacarte(Boolean alacarte) {
        this.alacarte = alacarte;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getImgUrlPng() {
        return imgUrlPng;
    }

    public void setImgUrlPng(String imgUrlPng) {
        this.imgUrlPng = imgUrlPng;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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

    @Override
    public String toString() {
        return "BundledFeaturesContentAppStoreAddon [alacarte=" + alacarte + ", imgUrl=" + imgUrl + ", imgUrlPng="
                + imgUrlPng + ", title=" + title + ", description=" + description + ", price=" + price + ", priceUnit="
                + priceUnit + ", pricingSubtitle=" + pricingSubtitle + "]";
    }

    @Override
    public int describeContents() {
        // 0, since only an int and a byte array go into the parcel and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        long startTime = System.currentTimeMillis();
        try {
            // Parcel payload: length-prefixed compressed JSON
            String jsonString = Utils.getGsonObject().toJson(BundledFeaturesContentAppStoreAddon.this);
            byte [] bytes = Utils.compress(jsonString);
            // The preceding count lets the reader allocate exactly the array length that
            // readByteArray needs.
            dest.writeInt(bytes.length);
            dest.writeByteArray(bytes);
            Log.d(TAG, " MEASURE_TIME Total write time " + (System.currentTimeMillis() - startTime) +
                    " size:"+jsonString.length()+" compressedSize:"+bytes.length);
        } catch (IOException e) {
            // Only IOException is caught; in that case nothing is written for this object, while
            // runtime exceptions from toJson still propagate.
            e.printStackTrace();
        }
    }

    public static final Creator<BundledFeaturesContentAppStoreAddon> CREATOR
            = new Creator<BundledFeaturesContentAppStoreAddon>() {

        public BundledFeaturesContentAppStoreAddon[] newArray(int size) {
            return new BundledFeaturesContentAppStoreAddon[size];
        }


        @Override
        public BundledFeaturesContentAppStoreAddon createFromParcel(Parcel source) {
            BundledFeaturesContentAppStoreAddon model = null;
            long startTime = System.currentTimeMillis();
            // Read order mirrors the write order: count first, then bytes.
            int size = source.readInt();
            byte []rcvdBytes = new byte[size];
            source.readByteArray(rcvdBytes);
            try {
                // Any exception from decompression or parsing is caught below, leaving model null.
                String jsonString = Utils.decompress(rcvdBytes);
                Log.d(TAG, " MEASURE_TIME Received bytes "+rcvdBytes.length+" json size:"+jsonString.length());
                model = Utils.getGsonObject().fromJson(jsonString, BundledFeaturesContentAppStoreAddon.class);
                Log.d(TAG, " Gson Json string size:"+jsonString.length());
                Log.d(TAG, " MEASURE_TIME Total read time " + (System.currentTimeMillis() - startTime));
            }catch (Exception e) {
                e.printStackTrace();
            }
            // Returns null after a caught failure, so callers unpacking add-ons must allow for it.
            return model;
        }
    };

}
