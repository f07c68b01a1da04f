/*
 * Holds the result of an activate call: whether the store device was already activated, and an
 * email signup code. It travels as a Parcelable in compressed JSON form. writeToParcel turns the
 * object into JSON with Gson from Utils, compresses it and writes a length then the bytes; CREATOR
 * reads them in the same order and parses them back.
 */
package co.belvino.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import co.belvino.model.Utils;

import java.io.IOException;

/**
 * The response returned from the activate call.
 **/
public class ActivateStoreDeviceResponse implements Parcelable {
    private static final String TAG = "ActivateStoreDeviceResponse";
    //whether the store device has already been activated
    protected Boolean alreadyActivated;

    //email signup code
    protected String emailSignupCode;

    public ActivateStoreDeviceResponse(Boolean alreadyActivated, String emailSignupCode) {
        this();
        this.alreadyActivated = alreadyActivated;
        this.emailSignupCode = emailSignupCode;
    }

    public ActivateStoreDeviceResponse() {
    }

    /**
     * Returns the wrapper as is; unboxing a null result into a boolean throws
     * NullPointerException.
     */
    public Boolean isAlreadyActivated() {
        return alreadyActivated;
    }

    public void setAlreadyActivated(Boolean alreadyActivated) {
        this.alreadyActivated = alreadyActivated;
    }

    public String getEmailSignupCode() {
        return emailSignupCode;
    }

    public void setEmailSignupCode(String emailSignupCode) {
        this.emailSignupCode = emailSignupCode;
    }

    @Override
    public String toString() {
        return "ActivateStoreDeviceResponse [alreadyActivated=" + alreadyActivated + ", emailSignupCode=" + emailSignupCode + "]";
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
            String json = Utils.getGsonObject().toJson(this);
            byte[] compressedBytes = Utils.compress(json);
            // The count goes first so the reader can size its buffer exactly, as
            // Parcel.readByteArray requires.
            dest.writeInt(compressedBytes.length);
            dest.writeByteArray(compressedBytes);
            Log.d(TAG," MEASURE_TIME Total write time " + (System.currentTimeMillis() - startTime) + " size:"+json.length() + " compressedSize:"+compressedBytes.length);
        } catch (IOException e) {
            // If compression throws IOException, the stack trace is printed and nothing is written
            // to the parcel.
            e.printStackTrace();
        }
    }

    public static final Parcelable.Creator<ActivateStoreDeviceResponse> CREATOR = new Parcelable.Creator<ActivateStoreDeviceResponse>() {
        public ActivateStoreDeviceResponse[] newArray(int size) {
            return new ActivateStoreDeviceResponse[size];
        }

        @Override
        public ActivateStoreDeviceResponse createFromParcel(Parcel source) {
            long startTime = System.currentTimeMillis();
            // Allocates a buffer of the size written by writeToParcel before readByteArray fills
            // it.
            byte[] bDataSize = new byte[source.readInt()];
            source.readByteArray(bDataSize);
            try {
                final String uncompressedJson = Utils.decompress(bDataSize);
                Log.d(TAG," MEASURE_TIME Received bytes "+bDataSize.length + " json size:"+uncompressedJson.length());
                ActivateStoreDeviceResponse result = Utils.getGsonObject().fromJson(uncompressedJson, ActivateStoreDeviceResponse.class);
                Log.d(TAG," Gson Json string size:"+uncompressedJson.length());
                Log.d(TAG," MEASURE_TIME Total read time " + (System.currentTimeMillis() - startTime));
                return result;
            } catch (Exception e) {
                // Any decompression or parsing failure is caught, its stack trace is printed, and
                // null is returned.
                e.printStackTrace();
                //swallow exception
            }
            return null;
        }
    };
}
