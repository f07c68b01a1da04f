/*
 * Holds a list of transactions, a list of links and a count, and moves all of it across an Android
 * Parcel as one compressed JSON blob. writeToParcel serializes the whole object, nested lists
 * included, with the Gson instance from Utils, then writes the byte count followed by the bytes.
 * CREATOR reads that pair back in the same order and parses it into a new instance.
 */
package co.belvino.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import co.belvino.model.Utils;

import java.io.IOException;
import java.util.List;

public class TransactionList implements Parcelable {
    
	private static final String TAG = TransactionList.class.getSimpleName();
	
    protected List<Link> links;
    protected List<Transaction> transactions;
    /**
     * count is set on its own. Nothing here keeps it equal to transactions.size(), and it stays
     * null until set.
     */
    protected Long count;

    public TransactionList() {
    }

    public TransactionList(List<Link> links, List<Transaction> transactions, Long count) {
		this();
		this.links = links;
		// Lists are kept by reference, not copied, so later changes by the caller show up here and
		// in the next parcel write.
		this.transactions = transactions;
		this.count = count;
	}

	public List<Link> getLinks() {
		return this.links;
	}

	public void setLinks(List<Link> links) {
		this.links = links;
	}

	public List<Transaction> getTransactions() {
		return this.transactions;
	}

	public void setTransactions(List<Transaction> transactions) {
		this.transactions = transactions;
	}

	public Long getCount() {
		return this.count;
	}

	public void setCount(Long count) {
		this.count = count;
	}

	@Override
	public String toString() {
		return "TransactionList [links=" + this.links +
		", transactions=" + this.transactions +
		", count=" + this.count + "]";
	}
	
	public void writeToParcel(Parcel dest, int flags) {
		long startTime = System.currentTimeMillis();
		try {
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
	
	public static final Creator<TransactionList> CREATOR = new Creator<TransactionList>() {
		
		public TransactionList[] newArray(int size) {
			return new TransactionList[size];
		}
		
		public TransactionList createFromParcel(Parcel source) {
			long startTime = System.currentTimeMillis();
			// Read before the bytes so that the array handed to readByteArray has exactly the
			// length the writer recorded.
			int length = source.readInt();
			byte[] compressedStringBytes = new byte[length];
			source.readByteArray(compressedStringBytes);
			try {
				String decompress = Utils.decompress(compressedStringBytes);
				Log.d(TAG, " MEASURE_TIME Received bytes " + compressedStringBytes.length + " json size:" + decompress.length());
				TransactionList transactionList = Utils.getGsonObject().fromJson(decompress, TransactionList.class);
				Log.d(TAG, " Gson Json string size:" + decompress.length());
				long timeNow = System.currentTimeMillis() - startTime;
				Log.d(TAG, " MEASURE_TIME Total read time " + timeNow);
				return transactionList;
			} catch (java.lang.Exception ex) {
				// A failure while decompressing or parsing ends here, and the creator returns null
				// rather than a TransactionList.
				ex.printStackTrace();
			}
			return null;
		}
	};
}
