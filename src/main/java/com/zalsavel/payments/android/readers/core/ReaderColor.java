/*
 * Lists reader colors, each with a fixed int code that serialize returns and writeToParcel writes
 * as a single int. The static deserialize and the Parcelable CREATOR both turn a code back into a
 * color by scanning the values for a matching code.
 */
package com.zalsavel.payments.android.readers.core;

import android.os.Parcel;
import android.os.Parcelable;

public enum ReaderColor implements Parcelable {
    Unknown(0),
    White(1),
    Black(2),
    Ocean(3);

    public static final CREATOR CREATOR = new CREATOR();
    private final int color;

    private ReaderColor(int color) {
        this.color = color;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // A null parcel is skipped and nothing is written.
        if (dest != null) {
            (dest).writeInt(this.color);
        }
    }

    public final int serialize() {
        return this.color;
    }

    public static final ReaderColor deserialize(int value) {
        return CREATOR.deserialize(value);
    }

    public static final class CREATOR implements Parcelable.Creator<ReaderColor> {
        public final ReaderColor deserialize(int value) {
            ReaderColor[] colors = ReaderColor.values();
            int index = 0;

            ReaderColor element;
            for (int length = colors.length; index < length; ++index) {
                element = colors[index];
                if (element.color == value) {
                    return element;
                }
            }

            // A code with no matching constant, such as 4, throws instead of falling back to
            // Unknown, whose code is 0.
            throw new RuntimeException("Unknown ordinal " + value);
        }

        public ReaderColor createFromParcel(Parcel parcel) {
            return this.deserialize(parcel.readInt());
        }

        public ReaderColor[] newArray(int size) {
            return new ReaderColor[size];
        }

        private CREATOR() {
        }
    }
}
