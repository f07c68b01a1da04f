/*
 * Holds a list of TransactionReasonProgramFor values and one TransactionReasonProgram, with a
 * getter and setter for each, and carries them across an Android Parcel as one blob. writeToParcel
 * serializes the object to JSON with the Gson instance from Utils, compresses it, and writes the
 * byte count followed by the bytes. CREATOR reads them in that order and parses the JSON back into
 * a new instance.
 */
package co.belvino.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import co.belvino.model.Utils;

import java.io.IOException;
import java.util.List;

public class TransactionReason implements Parcelable {
    
	private static final String TAG = TransactionReason.class.getSimpleName();
	
    /**
     * Both fields start null after the no-argument constructor, and the getters return them as
     * stored, with no default empty list.
     */
    protected List<TransactionReasonProgramFor> programFor;
    protected TransactionReasonProgram program;

    public TransactionReason() {
    }

    public TransactionReason(List<TransactionReasonProgramFor> programFor, TransactionReasonProgram program) {
		this();
		this.programFor = programFor;
		this.program = program;
	}

	public List<TransactionReasonProgramFor> getProgramFor() {
		return this.programFor;
	}

	public void setProgramFor(List<TransactionReasonProgramFor> programFor) {
		this.programFor = programFor;
	}

	public TransactionReasonProgram getProgram() {
		return this.program;
	}

	public void setProgram(TransactionReasonProgram program) {
		this.program = program;
	}

	@Override
	public String toString() {
		return "TransactionReason [programFor=" + this.programFor +
		", program=" + this.program + "]";
	}
	
	public void writeToParcel(Parcel dest, int flags) {
		long startTime = System.currentTimeMillis();
		try {
			// The JSON covers the nested program objects too, so their fields travel inside this
			// one string rather than as separate parcel entries.
			String objectString = Utils.getGsonObject().toJson(this);
			final byte[] bytes = Utils.compress(objectString);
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
	
	/**
	 * Android requires a public static field named CREATOR to rebuild this type from a parcel.
	 */
	public static final Creator<TransactionReason> CREATOR = new Creator<TransactionReason>() {
		
		public TransactionReason[] newArray(int size) {
			return new TransactionReason[size];
		}
		
		public TransactionReason createFromParcel(Parcel source) {
			long startTime = System.currentTimeMillis();
			int length = source.readInt();
			byte[] compressedStringBytes = new byte[length];
			source.readByteArray(compressedStringBytes);
			try {
				String decompress = Utils.decompress(compressedStringBytes);
				Log.d(TAG, " MEASURE_TIME Received bytes " + compressedStringBytes.length + " json size:" + decompress.length());
				TransactionReason transactionReason = Utils.getGsonObject().fromJson(decompress, TransactionReason.class);
				Log.d(TAG, " Gson Json string size:" + decompress.length());
				long timeNow = System.currentTimeMillis() - startTime;
				Log.d(TAG, " MEASURE_TIME Total read time " + timeNow);
				return transactionReason;
			} catch (java.lang.Exception ex) {
				// Decompression and parse errors are caught here, so a malformed payload yields
				// null rather than an exception.
				ex.printStackTrace();
			}
			return null;
		}
	};
}
