/*
 * Carries the data for activating a store device: business, user, acquirer, device, external store
 * id, activation token and a map of challenge answers. It crosses process boundaries as a
 * Parcelable in compressed JSON form: writeToParcel runs Gson from Utils, compresses the output
 * and writes a length then the bytes. CREATOR reads the length, fills a buffer of that size,
 * decompresses it and parses it back. The nested objects and the map are turned into JSON along
 * with the rest, so they must be types the shared Gson instance can handle.
 */
package co.belvino.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import co.belvino.model.Utils;

import java.io.IOException;
import java.util.Map;

/**
 * A request to activate a store device.
 **/
public class ActivateStoreDeviceRequest implements Parcelable {
    private static final String TAG = "ActivateStoreDeviceRequest";
    //the business object
    protected Business business;

    //the business user
    protected BusinessUser businessUser;

    //answers to challenge questions
    protected Map<String, String> challengeAnswers;

    //the acquiring processor
    protected Processor acquirer;

    //the store device
    protected StoreDevice device;

    //id of the store in an external system
    protected String externalStoreId;

    //the activation token associated with the store device
    protected String activationToken;

    /**
     * Stores each argument as given, with no checks, so any of them may be null.
     */
    public ActivateStoreDeviceRequest(Business business, BusinessUser businessUser, Map<String, String> challengeAnswers, Processor acquirer, StoreDevice device, String externalStoreId, String activationToken) {
        this();
        this.business = business;
        this.businessUser = businessUser;
        // The map reference is kept, not copied, so later changes the caller makes to it show up
        // in this request.
        this.challengeAnswers = challengeAnswers;
        this.acquirer = acquirer;
        this.device = device;
        this.externalStoreId = externalStoreId;
        this.activationToken = activationToken;
    }

    /**
     * Leaves every field null; fromJson also relies on a no-argument constructor to create
     * instances.
     */
    public ActivateStoreDeviceRequest() {
    }

    public Business getBusiness() {
        return business;
    }

    public void setBusiness(Business business) {
        this.business = business;
    }

    public BusinessUser getBusinessUser() {
        return businessUser;
    }

    public void setBusinessUser(BusinessUser businessUser) {
        this.businessUser = businessUser;
    }

    public Map<String, String> getChallengeAnswers() {
        // Returns the stored map itself, so edits made through the result change this request.
        return challengeAnswers;
    }

    public void setChallengeAnswers(Map<String, String> challengeAnswers) {
        this.challengeAnswers = challengeAnswers;
    }

    public Processor getAcquirer() {
        return acquirer;
    }

    public void setAcquirer(Processor acquirer) {
        this.acquirer = acquirer;
    }

    public StoreDevice getDevice() {
        return device;
    }

    public void setDevice(StoreDevice device) {
        this.device = device;
    }

    public String getExternalStoreId() {
        return externalStoreId;
    }

    public void setExternalStoreId(String externalStoreId) {
        this.externalStoreId = externalStoreId;
    }

    public String getActivationToken() {
        return activationToken;
    }

    public void setActivationToken(String activationToken) {
        this.activationToken = activationToken;
    }

    @Override
    public String toString() {
        return "ActivateStoreDeviceRequest [business=" + business + ", businessUser=" + businessUser + ", challengeAnswers=" + challengeAnswers + ", acquirer=" + acquirer + ", device=" + device + ", externalStoreId=" + externalStoreId + ", activationToken=" + activationToken + "]";
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        long startTime = System.currentTimeMillis();
        try {
            // The whole object graph, including the challenge answers map, becomes a single JSON
            // string before compression.
            String json = Utils.getGsonObject().toJson(this);
            byte[] compressedBytes = Utils.compress(json);
            // Writing the count first lets createFromParcel allocate a buffer of exactly the
            // written size, which Parcel.readByteArray requires.
            dest.writeInt(compressedBytes.length);
            dest.writeByteArray(compressedBytes);
            Log.d(TAG," MEASURE_TIME Total write time " + (System.currentTimeMillis() - startTime) + " size:"+json.length() + " compressedSize:"+compressedBytes.length);
        } catch (IOException e) {
            // If compression throws IOException, the stack trace is printed and nothing is written
            // to the parcel.
            e.printStackTrace();
        }
    }

    public static final Parcelable.Creator<ActivateStoreDeviceRequest> CREATOR = new Parcelable.Creator<ActivateStoreDeviceRequest>() {
        public ActivateStoreDeviceRequest[] newArray(int size) {
            return new ActivateStoreDeviceRequest[size];
        }

        @Override
        public ActivateStoreDeviceRequest createFromParcel(Parcel source) {
            long startTime = System.currentTimeMillis();
            // Reads the count written by writeToParcel; for example, 300 compressed bytes arrive
            // as 300 and then the array, and a 300-byte buffer is allocated here.
            byte[] bDataSize = new byte[source.readInt()];
            source.readByteArray(bDataSize);
            try {
                final String uncompressedJson = Utils.decompress(bDataSize);
                Log.d(TAG," MEASURE_TIME Received bytes "+bDataSize.length + " json size:"+uncompressedJson.length());
                // Gson builds nested objects and the map from the JSON, and anything absent from
                // the JSON stays null.
                ActivateStoreDeviceRequest result = Utils.getGsonObject().fromJson(uncompressedJson, ActivateStoreDeviceRequest.class);
                Log.d(TAG," Gson Json string size:"+uncompressedJson.length());
                Log.d(TAG," MEASURE_TIME Total read time " + (System.currentTimeMillis() - startTime));
                return result;
            } catch (Exception e) {
                // Any decompression or parsing failure is caught here, its stack trace is printed,
                // and null is returned.
                e.printStackTrace();
                //swallow exception
            }
            return null;
        }
    };
}
