// Stand-in for a class that the Belvino OS SDK lacks in the tree (vendor SDK, served by no registry):
// written from its callers, with only the members they use.
package co.belvino.os.model;

import android.os.Parcel;
import android.os.Parcelable;

import co.belvino.model.Utils;

/** A receipt the printer printed (second form). It crosses the binder as its JSON form. */
public class PrintedReceiptV2 implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Utils.getGsonObject().toJson(this));
    }

    public static final Creator<PrintedReceiptV2> CREATOR = new Creator<PrintedReceiptV2>() {
        @Override
        public PrintedReceiptV2 createFromParcel(Parcel source) {
            return Utils.getGsonObject().fromJson(source.readString(), PrintedReceiptV2.class);
        }

        @Override
        public PrintedReceiptV2[] newArray(int size) {
            return new PrintedReceiptV2[size];
        }
    };
}
