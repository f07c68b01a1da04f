/*
 * Holds a fixed-layout record of 43 byte-array fields that Android sends between processes as a
 * Parcelable. initFields allocates every array at a fixed size before any data arrives.
 * readFromParcel then fills those arrays in place, and writeToParcel emits them, so both methods
 * must list the fields in the same order. getTotalLength adds up the field sizes, and getValue
 * exposes fieldF4 as text. ResultCode maps two outcomes to four-character codes.
 */
package com.alnolix.pclservice;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public final class ResponseData implements Parcelable {

    /**
     * Response codes
     */
    public enum ResultCode {
        SUCCESS("0000"),
        ERROR("0001");

        /**
         * Set once by the enum constructor and read only by toString.
         */
        private String code;

        private ResultCode(String code) {
            this.code = code;
        }

        /**
         * Returns the code, not the constant name, so string concatenation or String.valueOf gives
         * "0000" for SUCCESS and "0001" for ERROR; name() still returns the constant's name.
         */
        @Override
        public String toString() {
            return code;
        }
    }

    /**
     * Android finds this public static field by name to rebuild instances. createFromParcel
     * delegates to the private constructor, and newArray returns an array of nulls of the given
     * size.
     */
    public static final Creator<ResponseData> CREATOR = new Creator<ResponseData>() {
            @Override
            public ResponseData createFromParcel(Parcel source) {
                return new ResponseData(source);
            }

            @Override
            public ResponseData[] newArray(int size) {
                return new ResponseData[size];
            }
        };

    /**
     * Fields are package-private, so other classes in this package can read them directly or
     * assign new arrays. An assigned array of another length changes getTotalLength and what
     * writeToParcel sends.
     */
    byte[] field12a;
    byte[] field3b;
    byte[] field12c;
    byte[] field3d;
    byte[] field4e;
    byte[] fieldF4;
    byte[] field1g;
    byte[] field19h;
    byte[] field9i;
    byte[] field1j;
    byte[] field8k;
    byte[] field1l;
    byte[] field38m;
    byte[] field35n;
    byte[] field1o;
    byte[] field1p;
    byte[] field6q;
    byte[] field4r;
    byte[] field3s;
    byte[] field1t;
    byte[] field2u;
    byte[] field13v;
    byte[] field6w;
    byte[] field6x;
    byte[] field1y;
    byte[] field1z;
    byte[] fieldA3;
    byte[] fieldB3;
    byte[] fieldC8;
    byte[] fieldD16;
    byte[] fieldE8;
    byte[] fieldF36;
    byte[] fieldG28;
    byte[] fieldH52;
    byte[] fieldI4;
    byte[] fieldJ2;
    byte[] fieldK32;
    byte[] fieldL32;
    byte[] fieldM12;
    byte[] fieldN1;
    byte[] fieldO1;
    byte[] fieldP6;
    byte[] fieldQ73;

    /**
     * A new instance holds all-zero arrays at their fixed sizes, 512 bytes in total.
     */
    public ResponseData() {
        initFields();
    }

    /**
     * initFields must run before readFromParcel. Parcel.readByteArray copies into an existing
     * array and throws a RuntimeException when the length stored in the parcel differs from that
     * array's length.
     */
    private ResponseData(Parcel source) {
        initFields();
        readFromParcel(source);
    }

    /**
     * Convert a byte array to String representation.
     * @param bytes array
     * @return String
     */
    private String bytesToString(byte[] bytes) {
        // Decodes the whole array with the platform default charset and strips no trailing zero
        // bytes; on a UTF-8 platform each zero byte becomes a U+0000 character.
        return new String(bytes);
    }

    /**
     * Allocates the fixed-size fields; fieldQ73 is filled with zeros.
     */
    private void initFields() {
        // These sizes fix the layout. Each one must match the length of the array that the sending
        // side wrote, or readFromParcel throws on that field.
        field12a = new byte[12];
        field3b = new byte[3];
        field12c = new byte[12];
        field3d = new byte[3];
        field4e = new byte[4];
        fieldF4 = new byte[4];
        field1g = new byte[1];
        field19h = new byte[19];
        field9i = new byte[9];
        field1j = new byte[1];
        field8k = new byte[8];
        field1l = new byte[1];
        field38m = new byte[38];
        field35n = new byte[35];
        field1o = new byte[1];
        field1p = new byte[1];
        field6q = new byte[6];
        field4r = new byte[4];
        field3s = new byte[3];
        field1t = new byte[1];
        field2u = new byte[2];
        field13v = new byte[13];
        field6w = new byte[6];
        field6x = new byte[6];
        field1y = new byte[1];
        field1z = new byte[1];
        fieldA3 = new byte[3];
        fieldB3 = new byte[3];
        fieldC8 = new byte[8];
        fieldD16 = new byte[16];
        fieldE8 = new byte[8];
        fieldF36 = new byte[36];
        fieldG28 = new byte[28];
        fieldH52 = new byte[52];
        fieldI4 = new byte[4];
        fieldJ2 = new byte[2];
        fieldK32 = new byte[32];
        fieldL32 = new byte[32];
        fieldM12 = new byte[12];
        fieldN1 = new byte[1];
        fieldO1 = new byte[1];
        fieldP6 = new byte[6];
        fieldQ73 = new byte[73];

        // New Java arrays already hold zeros, so these assignments and the fill below leave every
        // byte at 0x00; no field is padded with spaces here.
        field12a[0] = 0x00;
        field9i[0] = 0x00;
        field4r[0] = 0x00;
        field35n[0] = 0x00;
        field38m[0] = 0x00;
        field19h[0] = 0x00;
        field3b[0] = 0x00;
        fieldF4[0] = 0x00;
        field8k[0] = 0x00;
        fieldK32[0] = 0x00;

        Arrays.fill(fieldQ73, (byte)0);
    }

    /**
     * Returns the content of fieldF4 as a String.
     * @return fieldF4 as a String
     */
    public String getValue() {
        // Converts the four bytes of fieldF4. On an instance that has not read a parcel, the
        // result is four U+0000 characters, not a blank string.
        return bytesToString(fieldF4);
    }

    /**
     * Reads the fields of this ResponseData from a Parcel.
     *
     * @param source source parcel
     */
    public void readFromParcel(Parcel source) {
        // The order must match writeToParcel exactly. Each call consumes one length-prefixed
        // array, so reading out of order shifts every later field or triggers a length-mismatch
        // exception.
        source.readByteArray(field12a);
        source.readByteArray(field3b);
        source.readByteArray(field12c);
        source.readByteArray(field3d);
        source.readByteArray(field4e);
        source.readByteArray(fieldF4);
        source.readByteArray(field1g);
        source.readByteArray(field19h);
        source.readByteArray(field9i);
        source.readByteArray(field1j);
        source.readByteArray(field8k);
        source.readByteArray(field1l);
        source.readByteArray(field38m);
        source.readByteArray(field35n);
        source.readByteArray(field1o);
        source.readByteArray(field1p);
        source.readByteArray(field6q);
        source.readByteArray(field4r);
        source.readByteArray(field3s);
        source.readByteArray(field1t);
        source.readByteArray(field2u);
        source.readByteArray(field13v);
        source.readByteArray(field6w);
        source.readByteArray(field6x);
        source.readByteArray(field1y);
        source.readByteArray(field1z);
        source.readByteArray(fieldA3);
        source.readByteArray(fieldB3);
        source.readByteArray(fieldC8);
        source.readByteArray(fieldD16);
        source.readByteArray(fieldE8);
        source.readByteArray(fieldF36);
        source.readByteArray(fieldG28);
        source.readByteArray(fieldH52);
        source.readByteArray(fieldI4);
        source.readByteArray(fieldJ2);
        source.readByteArray(fieldK32);
        source.readByteArray(fieldL32);
        source.readByteArray(fieldM12);
        source.readByteArray(fieldN1);
        source.readByteArray(fieldO1);
        source.readByteArray(fieldP6);
        source.readByteArray(fieldQ73);
    }

    /**
     * Returns the total length in bytes of this.
     * @return length in bytes
     */
    public int getTotalLength() {
        // Adds the current array lengths; with the sizes from initFields this is 12 + 3 + 12 + … +
        // 6 + 73 = 512. Because readFromParcel fills the arrays in place, reading a parcel never
        // changes this total.
        return
                field12a.length + field3b.length + field12c.length + field3d.length +
                field4e.length + fieldF4.length + field1g.length + field19h.length +
                field9i.length + field1j.length + field8k.length + field1l.length +
                field38m.length + field35n.length + field1o.length + field1p.length +
                field6q.length + field4r.length + field3s.length + field1t.length +
                field2u.length + field13v.length + field6w.length + field6x.length +
                field1y.length + field1z.length + fieldA3.length + fieldB3.length +
                fieldC8.length + fieldD16.length + fieldE8.length + fieldF36.length +
                fieldG28.length + fieldH52.length + fieldI4.length + fieldJ2.length +
                fieldK32.length + fieldL32.length + fieldM12.length + fieldN1.length +
                fieldO1.length + fieldP6.length + fieldQ73.length;
    }

    @Override
    public int describeContents() {
        // Zero tells Android that the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each writeByteArray writes the array's length and then its bytes, so the parcel is
        // larger than getTotalLength. The receiving side must read the arrays in this same order.
        dest.writeByteArray(field12a);
        dest.writeByteArray(field3b);
        dest.writeByteArray(field12c);
        dest.writeByteArray(field3d);
        dest.writeByteArray(field4e);
        dest.writeByteArray(fieldF4);
        dest.writeByteArray(field1g);
        dest.writeByteArray(field19h);
        dest.writeByteArray(field9i);
        dest.writeByteArray(field1j);
        dest.writeByteArray(field8k);
        dest.writeByteArray(field1l);
        dest.writeByteArray(field38m);
        dest.writeByteArray(field35n);
        dest.writeByteArray(field1o);
        dest.writeByteArray(field1p);
        dest.writeByteArray(field6q);
        dest.writeByteArray(field4r);
        dest.writeByteArray(field3s);
        dest.writeByteArray(field1t);
        dest.writeByteArray(field2u);
        dest.writeByteArray(field13v);
        dest.writeByteArray(field6w);
        dest.writeByteArray(field6x);
        dest.writeByteArray(field1y);
        dest.writeByteArray(field1z);
        dest.writeByteArray(fieldA3);
        dest.writeByteArray(fieldB3);
        dest.writeByteArray(fieldC8);
        dest.writeByteArray(fieldD16);
        dest.writeByteArray(fieldE8);
        dest.writeByteArray(fieldF36);
        dest.writeByteArray(fieldG28);
        dest.writeByteArray(fieldH52);
        dest.writeByteArray(fieldI4);
        dest.writeByteArray(fieldJ2);
        dest.writeByteArray(fieldK32);
        dest.writeByteArray(fieldL32);
        dest.writeByteArray(fieldM12);
        dest.writeByteArray(fieldN1);
        dest.writeByteArray(fieldO1);
        dest.writeByteArray(fieldP6);
        dest.writeByteArray(fieldQ73);
    }
}
