// Stand-in for a class that the Belvino OS SDK lacks in the tree (vendor SDK, served by no registry):
// written from its callers, with only the members they use.
package co.belvino.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import co.belvino.model.Utils;

/** A payment card. It crosses the binder as its JSON form. */
public class Card implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Utils.getGsonObject().toJson(this));
    }

    public static final Creator<Card> CREATOR = new Creator<Card>() {
        @Override
        public Card createFromParcel(Parcel source) {
            return Utils.getGsonObject().fromJson(source.readString(), Card.class);
        }

        @Override
        public Card[] newArray(int size) {
            return new Card[size];
        }
    };
}
