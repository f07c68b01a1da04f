// Stand-in for a class that the Belvino OS SDK lacks in the tree (vendor SDK, served by no registry):
// written from its callers, with only the members they use.
package co.belvino.os.model;

import android.os.Parcel;
import android.os.Parcelable;

import co.belvino.model.Utils;

/** An error the OS services report. It crosses the binder as its JSON form. */
public class BelvinoError implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Utils.getGsonObject().toJson(this));
    }

    public static final Creator<BelvinoError> CREATOR = new Creator<BelvinoError>() {
        @Override
        public BelvinoError createFromParcel(Parcel source) {
            return Utils.getGsonObject().fromJson(source.readString(), BelvinoError.class);
        }

        @Override
        public BelvinoError[] newArray(int size) {
            return new BelvinoError[size];
        }
    };
}
