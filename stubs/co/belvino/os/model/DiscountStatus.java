// Stand-in for a class that the Belvino OS SDK lacks in the tree (vendor SDK, served by no registry):
// written from its callers, with only the members they use.
package co.belvino.os.model;

import android.os.Parcel;
import android.os.Parcelable;

import co.belvino.model.Utils;

/** The answer of a custom discount service. It crosses the binder as its JSON form. */
public class DiscountStatus implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Utils.getGsonObject().toJson(this));
    }

    public static final Creator<DiscountStatus> CREATOR = new Creator<DiscountStatus>() {
        @Override
        public DiscountStatus createFromParcel(Parcel source) {
            return Utils.getGsonObject().fromJson(source.readString(), DiscountStatus.class);
        }

        @Override
        public DiscountStatus[] newArray(int size) {
            return new DiscountStatus[size];
        }
    };
}
