/*
 * Holds AVS results: one AVSResultType for each checked field plus the raw result code as a
 * string. To travel as a Parcelable, it turns itself into JSON with the Gson instance from Utils,
 * compresses that, and writes the byte count followed by the bytes. CREATOR reads them in the same
 * order, decompresses them and parses the JSON back into a new instance. Both sides must agree on
 * this layout, an int then a byte array, or reading fails and yields null.
 */
package co.belvino.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import co.belvino.model.Utils;

import java.io.IOException;

/**
 * AVS results
 **/
public class AVSResult implements Parcelable {
    private static final String TAG = "AVSResult";
    //address results
    protected AVSResultType addressResult;

    //postal code results
    protected AVSResultType postalCodeResult;

    //state results
    protected AVSResultType stateResult;

    //country results
    protected AVSResultType countryResult;

    //phone number results
    protected AVSResultType phoneResult;

    //cardholder name results
    protected AVSResultType cardHolderNameResult;

    //city results
    protected AVSResultType cityResult;

    //actual AVS result code
    protected String actualResult;

    /**
     * Stores each argument as given, without checks, so any of them may be null.
     */
    public AVSResult(AVSResultType addressResult, AVSResultType postalCodeResult, AVSResultType stateResult, AVSResultType countryResult, AVSResultType phoneResult, AVSResultType cardHolderNameResult, AVSResultType cityResult, String actualResult) {
        this();
        this.addressResult = addressResult;
        this.postalCodeResult = postalCodeResult;
        this.stateResult = stateResult;
        this.countryResult = countryResult;
        this.phoneResult = phoneResult;
        this.cardHolderNameResult = cardHolderNameResult;
        this.cityResult = cityResult;
        this.actualResult = actualResult;
    }

    /**
     * Leaves every field null; fromJson also relies on a no-argument constructor to create
     * instances.
     */
    public AVSResult() {
    }

    public AVSResultType getAddressResult() {
        return addressResult;
    }

    public void setAddressResult(AVSResultType addressResult) {
        this.addressResult = addressResult;
    }

    public AVSResultType getPostalCodeResult() {
        return postalCodeResult;
    }

    public void setPostalCodeResult(AVSResultType postalCodeResult) {
        this.postalCodeResult = postalCodeResult;
    }

    public AVSResultType getStateResult() {
        return stateResult;
    }

    public void setStateResult(AVSResultType stateResult) {
        this.stateResult = stateResult;
    }

    public AVSResultType getCountryResult() {
        return countryResult;
    }

    public void setCountryResult(AVSResultType countryResult) {
        this.countryResult = countryResult;
    }

    public AVSResultType getPhoneResult() {
        return phoneResult;
    }

    public void setPhoneResult(AVSResultType phoneResult) {
        this.phoneResult = phoneResult;
    }

    public AVSResultType getCardHolderNameResult() {
        return cardHolderNameResult;
    }

    public void setCardHolderNameResult(AVSResultType cardHolderNameResult) {
        this.cardHolderNameResult = cardHolderNameResult;
    }

    public AVSResultType getCityResult() {
        return cityResult;
    }

    public void setCityResult(AVSResultType cityResult) {
        this.cityResult = cityResult;
    }

    public String getActualResult() {
        return actualResult;
    }

    public void setActualResult(String actualResult) {
        this.actualResult = actualResult;
    }

    @Override
    public String toString() {
        return "AVSResult [addressResult=" + addressResult + ", postalCodeResult=" + postalCodeResult + ", stateResult=" + stateResult + ", countryResult=" + countryResult + ", phoneResult=" + phoneResult + ", cardHolderNameResult=" + cardHolderNameResult + ", cityResult=" + cityResult + ", actualResult=" + actualResult + "]";
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // startTime only feeds the debug timing log below.
        long startTime = System.currentTimeMillis();
        try {
            String json = Utils.getGsonObject().toJson(this);
            byte[] compressedBytes = Utils.compress(json);
            // The count is written first so createFromParcel can allocate a buffer of exactly that
            // size, because Parcel.readByteArray needs an array whose length matches what was
            // written.
            dest.writeInt(compressedBytes.length);
            dest.writeByteArray(compressedBytes);
            Log.d(TAG," MEASURE_TIME Total write time " + (System.currentTimeMillis() - startTime) + " size:"+json.length() + " compressedSize:"+compressedBytes.length);
        } catch (IOException e) {
            // If compression throws IOException, the stack trace is printed and nothing is written
            // to the parcel.
            e.printStackTrace();
        }
    }

    public static final Parcelable.Creator<AVSResult> CREATOR = new Parcelable.Creator<AVSResult>() {
        public AVSResult[] newArray(int size) {
            return new AVSResult[size];
        }

        @Override
        public AVSResult createFromParcel(Parcel source) {
            long startTime = System.currentTimeMillis();
            // The buffer is sized from the leading int: for example, a 120-byte compressed payload
            // arrives as 120 and then the bytes, so a 120-byte array is allocated and then filled.
            byte[] bDataSize = new byte[source.readInt()];
            source.readByteArray(bDataSize);
            try {
                final String uncompressedJson = Utils.decompress(bDataSize);
                Log.d(TAG," MEASURE_TIME Received bytes "+bDataSize.length + " json size:"+uncompressedJson.length());
                // fromJson creates a new instance, and any field absent from the JSON keeps the
                // null left by the no-argument constructor.
                AVSResult result = Utils.getGsonObject().fromJson(uncompressedJson, AVSResult.class);
                Log.d(TAG," Gson Json string size:"+uncompressedJson.length());
                Log.d(TAG," MEASURE_TIME Total read time " + (System.currentTimeMillis() - startTime));
                return result;
            } catch (Exception e) {
                e.printStackTrace();
                //swallow exception
            }
            return null;
        }
    };
}
