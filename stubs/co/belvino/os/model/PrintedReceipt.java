// Stand-in for a class that the Belvino OS SDK lacks in the tree (vendor SDK, served by no registry):
// written from its callers, with only the members they use.
package co.belvino.os.model;

import android.os.Parcel;
import android.os.Parcelable;

import co.belvino.model.Utils;

/** A receipt the printer printed. It crosses the binder as its JSON form. */
public class PrintedReceipt implements Parcelable {

    private java.util.List<PrintedReceiptLine> body;

    public void setBody(java.util.List<PrintedReceiptLine> body) {
        this.body = body;
    }

    public java.util.List<PrintedReceiptLine> getBody() {
        return body;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Utils.getGsonObject().toJson(this));
    }

    public static final Creator<PrintedReceipt> CREATOR = new Creator<PrintedReceipt>() {
        @Override
        public PrintedReceipt createFromParcel(Parcel source) {
            return Utils.getGsonObject().fromJson(source.readString(), PrintedReceipt.class);
        }

        @Override
        public PrintedReceipt[] newArray(int size) {
            return new PrintedReceipt[size];
        }
    };
}
