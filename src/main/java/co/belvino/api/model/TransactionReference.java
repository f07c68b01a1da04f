/*
 * Holds an id, a customType string and a TransactionReferenceType, with a getter and setter for
 * each, and carries them across an Android Parcel as one compressed JSON blob. writeToParcel
 * writes the compressed byte count and then the bytes. CREATOR.createFromParcel reads them in that
 * order, decompresses the string and parses it into a new instance.
 */
package co.belvino.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import co.belvino.model.Utils;

import java.io.IOException;

public class TransactionReference implements Parcelable {
    
	private static final String TAG = TransactionReference.class.getSimpleName();
	
    protected String id;
    protected String customType;
    /**
     * customType and type are separate fields. No code here keeps them consistent with each other,
     * and either may be null.
     */
    protected TransactionReferenceType type;

    public TransactionReference() {
    }

    public TransactionReference(String id, String customType, TransactionReferenceType type) {
		this();
		this.id = id;
		this.customType = customType;
		this.type = type;
	}

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCustomType() {
		return this.customType;
	}

	public void setCustomType(String customType) {
		this.customType = customType;
	}

	public TransactionReferenceType getType() {
		return this.type;
	}

	public void setType(TransactionReferenceType type) {
		this.type = type;
	}

	@Override
	public String toString() {
		// Each null field prints as the text null.
		return "TransactionReference [id=" + this.id +
		", customType=" + this.customType +
		", type=" + this.type + "]";
	}
	
	public void writeToParcel(Parcel dest, int flags) {
		long startTime = System.currentTimeMillis();
		try {
			String objectString = Utils.getGsonObject().toJson(this);
			final byte[] bytes = Utils.compress(objectString);
			// writeInt must come before writeByteArray because the reader sizes its array from
			// this int before reading the bytes. Swapping the two calls breaks the read.
			dest.writeInt(bytes.length);
			dest.writeByteArray(bytes);
			long timeNow = System.currentTimeMillis() - startTime;
			Log.d(TAG, " MEASURE_TIME Total write time " + timeNow + " size:" + objectString.length() + " compressedSize:" + bytes.length);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public int describeContents() {
		return 0;
	}
	
	public static final Creator<TransactionReference> CREATOR = new Creator<TransactionReference>() {
		
		// Every slot in the returned array is null, and Parcel fills the slots when it rebuilds an
		// array of this type.
		public TransactionReference[] newArray(int size) {
			return new TransactionReference[size];
		}
		
		public TransactionReference createFromParcel(Parcel source) {
			long startTime = System.currentTimeMillis();
			int length = source.readInt();
			byte[] compressedStringBytes = new byte[length];
			source.readByteArray(compressedStringBytes);
			try {
				String decompress = Utils.decompress(compressedStringBytes);
				Log.d(TAG, " MEASURE_TIME Received bytes " + compressedStringBytes.length + " json size:" + decompress.length());
				TransactionReference transactionReference = Utils.getGsonObject().fromJson(decompress, TransactionReference.class);
				Log.d(TAG, " Gson Json string size:" + decompress.length());
				long timeNow = System.currentTimeMillis() - startTime;
				Log.d(TAG, " MEASURE_TIME Total read time " + timeNow);
				return transactionReference;
			} catch (java.lang.Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}
	};
}
