// Stand-in for a class that the Belvino OS SDK lacks in the tree (vendor SDK, served by no registry):
// written from its callers, with only the members they use.
package co.belvino.os.model;

import android.os.Parcel;
import android.os.Parcelable;

import co.belvino.model.Utils;

/** A card payment asked of the Belvino payment app and handed back with its outcome. It crosses the binder and intents as its JSON form. */
public class Payment implements Parcelable {
    public String currency;
    public String referenceId;
    /** In minor units. */
    public long amount;
    public long tipAmount;
    public boolean nonReferencedCredit;
    public String notes;
    public PaymentStatus status;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Utils.getGsonObject().toJson(this));
    }

    public static final Creator<Payment> CREATOR = new Creator<Payment>() {
        @Override
        public Payment createFromParcel(Parcel source) {
            return Utils.getGsonObject().fromJson(source.readString(), Payment.class);
        }

        @Override
        public Payment[] newArray(int size) {
            return new Payment[size];
        }
    };
}
