/*
 * Holds the result of a terminal activation: two Boolean flags and a nested TokenResponse. It is
 * parcelled in compressed JSON form. writeToParcel turns the whole object, including the
 * TokenResponse, into JSON with Gson from Utils, compresses it and writes a length then the bytes;
 * CREATOR reads them in the same order and parses them back. The flags are Boolean wrappers, so
 * callers must allow for null.
 */
package co.belvino.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import co.belvino.model.Utils;

import java.io.IOException;

/**
 * The response returned from a terminal activation
 **/
public class ActivateTerminalResponse implements Parcelable {
    private static final String TAG = "ActivateTerminalResponse";
    //whether existing credentials are used
    protected Boolean usingExistingCredentials;

    //whether the terminal has already been activated.
    protected Boolean alreadyActivated;

    //token response
    protected TokenResponse tokenResponse;

    /**
     * Stores each argument as given, with no checks, so any of them may be null.
     */
    public ActivateTerminalResponse(Boolean usingExistingCredentials, Boolean alreadyActivated, TokenResponse tokenResponse) {
        this();
        this.usingExistingCredentials = usingExistingCredentials;
        this.alreadyActivated = alreadyActivated;
        this.tokenResponse = tokenResponse;
    }

    public ActivateTerminalResponse() {
    }

    /**
     * Returns the wrapper as is; using it as a boolean when it is null throws
     * NullPointerException.
     */
    public Boolean isUsingExistingCredentials() {
        return usingExistingCredentials;
    }

    public void setUsingExistingCredentials(Boolean usingExistingCredentials) {
        this.usingExistingCredentials = usingExistingCredentials;
    }

    public Boolean isAlreadyActivated() {
        return alreadyActivated;
    }

    public void setAlreadyActivated(Boolean alreadyActivated) {
        this.alreadyActivated = alreadyActivated;
    }

    public TokenResponse getTokenResponse() {
        return tokenResponse;
    }

    public void setTokenResponse(TokenResponse tokenResponse) {
        this.tokenResponse = tokenResponse;
    }

    @Override
    public String toString() {
        return "ActivateTerminalResponse [usingExistingCredentials=" + usingExistingCredentials + ", alreadyActivated=" + alreadyActivated + ", tokenResponse=" + tokenResponse + "]";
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
            // The nested TokenResponse is turned into JSON inline with the outer object, not
            // parcelled separately.
            String json = Utils.getGsonObject().toJson(this);
            byte[] compressedBytes = Utils.compress(json);
            // The count is written first so createFromParcel can allocate a buffer of exactly that
            // size, which Parcel.readByteArray requires.
            dest.writeInt(compressedBytes.length);
            dest.writeByteArray(compressedBytes);
            Log.d(TAG," MEASURE_TIME Total write time " + (System.currentTimeMillis() - startTime) + " size:"+json.length() + " compressedSize:"+compressedBytes.length);
        } catch (IOException e) {
            // If compression throws IOException, the stack trace is printed and nothing is written
            // to the parcel.
            e.printStackTrace();
        }
    }

    public static final Parcelable.Creator<ActivateTerminalResponse> CREATOR = new Parcelable.Creator<ActivateTerminalResponse>() {
        public ActivateTerminalResponse[] newArray(int size) {
            return new ActivateTerminalResponse[size];
        }

        @Override
        public ActivateTerminalResponse createFromParcel(Parcel source) {
            long startTime = System.currentTimeMillis();
            // For example, a payload written as 80 followed by 80 compressed bytes gets an 80-byte
            // buffer here, which readByteArray then fills.
            byte[] bDataSize = new byte[source.readInt()];
            source.readByteArray(bDataSize);
            try {
                final String uncompressedJson = Utils.decompress(bDataSize);
                Log.d(TAG," MEASURE_TIME Received bytes "+bDataSize.length + " json size:"+uncompressedJson.length());
                // Gson rebuilds the TokenResponse from its nested JSON object, and fields missing
                // from the JSON stay null.
                ActivateTerminalResponse result = Utils.getGsonObject().fromJson(uncompressedJson, ActivateTerminalResponse.class);
                Log.d(TAG," Gson Json string size:"+uncompressedJson.length());
                Log.d(TAG," MEASURE_TIME Total read time " + (System.currentTimeMillis() - startTime));
                return result;
            } catch (Exception e) {
                // Any decompression or parsing failure is caught, its stack trace is printed, and
                // null is returned instead of a response.
                e.printStackTrace();
                //swallow exception
            }
            return null;
        }
    };
}
