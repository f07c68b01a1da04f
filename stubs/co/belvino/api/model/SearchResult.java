// Stand-in for a class that the Belvino OS SDK lacks in the tree (vendor SDK, served by no registry):
// written from its callers, with only the members they use.
package co.belvino.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import co.belvino.model.Utils;

/** The result of a search. It crosses the binder as its JSON form. */
public class SearchResult implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Utils.getGsonObject().toJson(this));
    }

    public static final Creator<SearchResult> CREATOR = new Creator<SearchResult>() {
        @Override
        public SearchResult createFromParcel(Parcel source) {
            return Utils.getGsonObject().fromJson(source.readString(), SearchResult.class);
        }

        @Override
        public SearchResult[] newArray(int size) {
            return new SearchResult[size];
        }
    };
}
