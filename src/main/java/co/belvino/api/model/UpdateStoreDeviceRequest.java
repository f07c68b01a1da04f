/*
 * Holds three Boolean flags, a Processor, a StoreDevice and an external store id, with getters and
 * setters, and carries them across an Android Parcel as one compressed JSON blob. writeToParcel
 * serializes the object with the Gson instance from Utils, compresses the string, and writes the
 * byte count followed by the bytes. CREATOR.createFromParcel reads them in that order,
 * decompresses them and parses the JSON into a new instance. It returns null when decompressing or
 * parsing fails.
 */
package co.belvino.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import co.belvino.model.Utils;

import java.io.IOException;

public class UpdateStoreDeviceRequest implements Parcelable {
    
	private static final String TAG = UpdateStoreDeviceRequest.class.getSimpleName();
	
    /**
     * The flags are boxed Booleans, so each can be true, false or null. Null is the state after
     * the no-argument constructor.
     */
    protected Boolean nullSerialNumberAndDeviceId;
    protected Boolean nullName;
    protected Boolean nullCatalogId;
    protected Processor acquirer;
    protected StoreDevice storeDevice;
    protected String externalStoreId;

    public UpdateStoreDeviceRequest() {
    }

    /**
     * Each argument is stored unchecked, so passing a null flag leaves it in the null state rather
     * than false.
     */
    public UpdateStoreDeviceRequest(Boolean nullSerialNumberAndDeviceId, Boolean nullName, Boolean nullCatalogId,
			Processor acquirer, StoreDevice storeDevice, String externalStoreId) {
		this();
		this.nullSerialNumberAndDeviceId = nullSerialNumberAndDeviceId;
		this.nullName = nullName;
		this.nullCatalogId = nullCatalogId;
		this.acquirer = acquirer;
		this.storeDevice = storeDevice;
		this.externalStoreId = externalStoreId;
	}

	/**
	 * Returns the boxed value as stored. Using it directly in an if statement throws
	 * NullPointerException when it was never set.
	 */
	public Boolean isNullSerialNumberAndDeviceId() {
		return this.nullSerialNumberAndDeviceId;
	}

	public void setNullSerialNumberAndDeviceId(Boolean nullSerialNumberAndDeviceId) {
		this.nullSerialNumberAndDeviceId = nullSerialNumberAndDeviceId;
	}

	public Boolean isNullName() {
		return this.nullName;
	}

	public void setNullName(Boolean nullName) {
		this.nullName = nullName;
	}

	public Boolean isNullCatalogId() {
		return this.nullCatalogId;
	}

	public void setNullCatalogId(Boolean nullCatalogId) {
		this.nullCatalogId = nullCatalogId;
	}

	public Processor getAcquirer() {
		return this.acquirer;
	}

	public void setAcquirer(Processor acquirer) {
		this.acquirer = acquirer;
	}

	public StoreDevice getStoreDevice() {
		return this.storeDevice;
	}

	public void setStoreDevice(StoreDevice storeDevice) {
		this.storeDevice = storeDevice;
	}

	public String getExternalStoreId() {
		return this.externalStoreId;
	}

	public void setExternalStoreId(String externalStoreId) {
		this.externalStoreId = externalStoreId;
	}

	@Override
	public String toString() {
		return "UpdateStoreDeviceRequest [nullSerialNumberAndDeviceId=" + this.nullSerialNumberAndDeviceId +
		", nullName=" + this.nullName +
		", nullCatalogId=" + this.nullCatalogId +
		", acquirer=" + this.acquirer +
		", storeDevice=" + this.storeDevice +
		", externalStoreId=" + this.externalStoreId + "]";
	}
	
	public void writeToParcel(Parcel dest, int flags) {
		long startTime = System.currentTimeMillis();
		try {
			// The StoreDevice and Processor go into the same JSON string, so their contents are
			// parcelled with this request rather than written separately.
			String objectString = Utils.getGsonObject().toJson(this);
			final byte[] bytes = Utils.compress(objectString);
			dest.writeInt(bytes.length);
			dest.writeByteArray(bytes);
			long timeNow = System.currentTimeMillis() - startTime;
			// objectString.length() counts UTF-16 characters, while bytes.length counts compressed
			// bytes, so the two logged sizes are not in the same unit.
			Log.d(TAG, " MEASURE_TIME Total write time " + timeNow + " size:" + objectString.length() + " compressedSize:" + bytes.length);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public int describeContents() {
		return 0;
	}
	
	public static final Creator<UpdateStoreDeviceRequest> CREATOR = new Creator<UpdateStoreDeviceRequest>() {
		
		public UpdateStoreDeviceRequest[] newArray(int size) {
			return new UpdateStoreDeviceRequest[size];
		}
		
		public UpdateStoreDeviceRequest createFromParcel(Parcel source) {
			long startTime = System.currentTimeMillis();
			int length = source.readInt();
			// The array is sized from the int the writer put first, so readByteArray can fill it
			// exactly.
			byte[] compressedStringBytes = new byte[length];
			source.readByteArray(compressedStringBytes);
			try {
				String decompress = Utils.decompress(compressedStringBytes);
				Log.d(TAG, " MEASURE_TIME Received bytes " + compressedStringBytes.length + " json size:" + decompress.length());
				UpdateStoreDeviceRequest updateStoreDeviceRequest = Utils.getGsonObject().fromJson(decompress, UpdateStoreDeviceRequest.class);
				Log.d(TAG, " Gson Json string size:" + decompress.length());
				long timeNow = System.currentTimeMillis() - startTime;
				Log.d(TAG, " MEASURE_TIME Total read time " + timeNow);
				return updateStoreDeviceRequest;
			} catch (java.lang.Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}
	};
}
