// Stand-in for a class that the Belvino OS SDK lacks in the tree (vendor SDK, served by no registry):
// written from its callers, with only the members they use.
package co.belvino.os.model;

import android.os.Parcel;
import android.os.Parcelable;

import co.belvino.model.Utils;

/** The result of connecting to a card. It crosses the binder as its JSON form. */
public class ConnectionResult implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Utils.getGsonObject().toJson(this));
    }

    public static final Creator<ConnectionResult> CREATOR = new Creator<ConnectionResult>() {
        @Override
        public ConnectionResult createFromParcel(Parcel source) {
            return Utils.getGsonObject().fromJson(source.readString(), ConnectionResult.class);
        }

        @Override
        public ConnectionResult[] newArray(int size) {
            return new ConnectionResult[size];
        }
    };
}
