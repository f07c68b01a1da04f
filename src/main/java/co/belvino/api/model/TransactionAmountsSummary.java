/*
 * Holds five per-status counts and five TransactionAmounts totals, with a getter and setter for
 * each, and carries the whole object across an Android Parcel as a single blob. writeToParcel
 * turns the object into JSON with the Gson instance from Utils, passes the string through
 * Utils.compress, and writes the byte count followed by the bytes. CREATOR.createFromParcel reads
 * that pair back in the same order, decompresses it and parses the JSON into a new instance. Both
 * directions time themselves and log through Log.d under TAG.
 */
package co.belvino.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import co.belvino.model.Utils;

import java.io.IOException;

public class TransactionAmountsSummary implements Parcelable {
    
	private static final String TAG = TransactionAmountsSummary.class.getSimpleName();
	
    /**
     * Counts are boxed Integers that stay null, not zero, after the no-argument constructor, so
     * callers must check for null before unboxing.
     */
    protected Integer authorizedCount;
    protected Integer voidedCount;
    protected Integer capturedCount;
    protected Integer refundedCount;
    protected Integer savedCount;
    protected TransactionAmounts authorizedTotals;
    protected TransactionAmounts voidedTotals;
    protected TransactionAmounts capturedTotals;
    protected TransactionAmounts refundedTotals;
    protected TransactionAmounts savedTotals;

    public TransactionAmountsSummary() {
    }

    /**
     * Arguments are stored as given, nulls included, and objects are kept by reference, so later
     * changes to a passed TransactionAmounts show through this instance.
     */
    public TransactionAmountsSummary(Integer authorizedCount, Integer voidedCount, Integer capturedCount,
			Integer refundedCount, Integer savedCount, TransactionAmounts authorizedTotals,
			TransactionAmounts voidedTotals, TransactionAmounts capturedTotals, TransactionAmounts refundedTotals,
			TransactionAmounts savedTotals) {
		this();
		this.authorizedCount = authorizedCount;
		this.voidedCount = voidedCount;
		this.capturedCount = capturedCount;
		this.refundedCount = refundedCount;
		this.savedCount = savedCount;
		this.authorizedTotals = authorizedTotals;
		this.voidedTotals = voidedTotals;
		this.capturedTotals = capturedTotals;
		this.refundedTotals = refundedTotals;
		this.savedTotals = savedTotals;
	}

	public Integer getAuthorizedCount() {
		return this.authorizedCount;
	}

	public void setAuthorizedCount(Integer authorizedCount) {
		this.authorizedCount = authorizedCount;
	}

	public Integer getVoidedCount() {
		return this.voidedCount;
	}

	public void setVoidedCount(Integer voidedCount) {
		this.voidedCount = voidedCount;
	}

	public Integer getCapturedCount() {
		return this.capturedCount;
	}

	public void setCapturedCount(Integer capturedCount) {
		this.capturedCount = capturedCount;
	}

	public Integer getRefundedCount() {
		return this.refundedCount;
	}

	public void setRefundedCount(Integer refundedCount) {
		this.refundedCount = refundedCount;
	}

	public Integer getSavedCount() {
		return this.savedCount;
	}

	public void setSavedCount(Integer savedCount) {
		this.savedCount = savedCount;
	}

	public TransactionAmounts getAuthorizedTotals() {
		return this.authorizedTotals;
	}

	public void setAuthorizedTotals(TransactionAmounts authorizedTotals) {
		this.authorizedTotals = authorizedTotals;
	}

	public TransactionAmounts getVoidedTotals() {
		return this.voidedTotals;
	}

	public void setVoidedTotals(TransactionAmounts voidedTotals) {
		this.voidedTotals = voidedTotals;
	}

	public TransactionAmounts getCapturedTotals() {
		return this.capturedTotals;
	}

	public void setCapturedTotals(TransactionAmounts capturedTotals) {
		this.capturedTotals = capturedTotals;
	}

	public TransactionAmounts getRefundedTotals() {
		return this.refundedTotals;
	}

	public void setRefundedTotals(TransactionAmounts refundedTotals) {
		this.refundedTotals = refundedTotals;
	}

	public TransactionAmounts getSavedTotals() {
		return this.savedTotals;
	}

	public void setSavedTotals(TransactionAmounts savedTotals) {
		this.savedTotals = savedTotals;
	}

	@Override
	public String toString() {
		return "TransactionAmountsSummary [authorizedCount=" + this.authorizedCount +
		", voidedCount=" + this.voidedCount +
		", capturedCount=" + this.capturedCount +
		", refundedCount=" + this.refundedCount +
		", savedCount=" + this.savedCount +
		", authorizedTotals=" + this.authorizedTotals +
		", voidedTotals=" + this.voidedTotals +
		", capturedTotals=" + this.capturedTotals +
		", refundedTotals=" + this.refundedTotals +
		", savedTotals=" + this.savedTotals + "]";
	}
	
	public void writeToParcel(Parcel dest, int flags) {
		long startTime = System.currentTimeMillis();
		try {
			String objectString = Utils.getGsonObject().toJson(this);
			final byte[] bytes = Utils.compress(objectString);
			// The count goes first because the reader must allocate an array of exactly this size
			// before calling readByteArray. That method fills a pre-sized array and throws when
			// the lengths differ.
			dest.writeInt(bytes.length);
			dest.writeByteArray(bytes);
			long timeNow = System.currentTimeMillis() - startTime;
			// Example: JSON of 1,200 characters that compresses to 300 bytes logs size:1200
			// compressedSize:300. The size counts characters, not encoded bytes.
			Log.d(TAG, " MEASURE_TIME Total write time " + timeNow + " size:" + objectString.length() + " compressedSize:" + bytes.length);
		} catch (IOException e) {
			// When compression throws, the stack trace is printed and the method returns without
			// writing either the count or the bytes.
			e.printStackTrace();
		}
	}
	
	/**
	 * Zero tells Android the parcel holds no special objects such as file descriptors, only an int
	 * and a byte array.
	 */
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Android finds this field by the exact name CREATOR when it rebuilds the object, so it must
	 * stay public, static and named this way.
	 */
	public static final Creator<TransactionAmountsSummary> CREATOR = new Creator<TransactionAmountsSummary>() {
		
		public TransactionAmountsSummary[] newArray(int size) {
			return new TransactionAmountsSummary[size];
		}
		
		public TransactionAmountsSummary createFromParcel(Parcel source) {
			long startTime = System.currentTimeMillis();
			// These reads sit outside the try block, so a failure here propagates to the caller
			// instead of producing null.
			int length = source.readInt();
			byte[] compressedStringBytes = new byte[length];
			source.readByteArray(compressedStringBytes);
			try {
				String decompress = Utils.decompress(compressedStringBytes);
				Log.d(TAG, " MEASURE_TIME Received bytes " + compressedStringBytes.length + " json size:" + decompress.length());
				TransactionAmountsSummary transactionAmountsSummary = Utils.getGsonObject().fromJson(decompress, TransactionAmountsSummary.class);
				Log.d(TAG, " Gson Json string size:" + decompress.length());
				long timeNow = System.currentTimeMillis() - startTime;
				Log.d(TAG, " MEASURE_TIME Total read time " + timeNow);
				return transactionAmountsSummary;
			} catch (java.lang.Exception ex) {
				// Any exception from decompressing or parsing is caught here, so callers get null
				// instead of an exception and must handle that result.
				ex.printStackTrace();
			}
			return null;
		}
	};
}
