// Stand-in for a class that the Belvino OS SDK lacks in the tree (vendor SDK, served by no registry):
// written from its callers, with only the members they use.
package co.belvino.os.model;

import android.os.Parcel;
import android.os.Parcelable;

import co.belvino.model.Utils;

/** One text line of a printed receipt. It crosses the binder and intents as its JSON form. */
public class PrintedReceiptLine implements Parcelable {
    private String text;

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Utils.getGsonObject().toJson(this));
    }

    public static final Creator<PrintedReceiptLine> CREATOR = new Creator<PrintedReceiptLine>() {
        @Override
        public PrintedReceiptLine createFromParcel(Parcel source) {
            return Utils.getGsonObject().fromJson(source.readString(), PrintedReceiptLine.class);
        }

        @Override
        public PrintedReceiptLine[] newArray(int size) {
            return new PrintedReceiptLine[size];
        }
    };
}
