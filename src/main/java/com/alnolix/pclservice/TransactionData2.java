package com.alnolix.pclservice;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Fixed-width record of 30 byte fields totalling 384 bytes. Fields never set hold ASCII spaces.
 * Only five fields have setters, and those left-pad with '0'. Reading from a Parcel fills the
 * existing arrays, so the sizes set in initFields must not change.
 */
public final class TransactionData2 implements Parcelable {

    /**
     * Rebuilds an instance through the private Parcel constructor, which allocates the fields
     * before reading into them.
     */
    public static final Creator<TransactionData2> CREATOR = new Creator<TransactionData2>() {
            @Override
            public TransactionData2 createFromParcel(Parcel source) {
                return new TransactionData2(source);
            }

            @Override
            public TransactionData2[] newArray(int size) {
                return new TransactionData2[size];
            }
        };

    byte[] field12a;
    byte[] field3b;
    byte[] field12c;
    byte[] field3d;
    byte[] field1e;
    byte[] field2f;
    byte[] field2g;
    byte[] field1h;
    byte[] field8i;
    byte[] field8j;
    byte[] field4k;
    byte[] field19l;
    byte[] field3m;
    byte[] field4n;
    byte[] field4o;
    byte[] field40p;
    byte[] field1q;
    byte[] field8r;
    byte[] field9s;
    byte[] field1t;
    byte[] field1u;
    byte[] field35v;
    byte[] field32w;
    byte[] field32x;
    byte[] field8y;
    byte[] field1z;
    byte[] fieldA8;
    byte[] fieldB12;
    byte[] fieldC1;
    byte[] fieldD109;

    /**
     * Creates a new and empty {@code TransactionData2}
     */
    public TransactionData2() {
        initFields();
    }

    private TransactionData2(Parcel parcel) {
        // readByteArray copies into arrays that already exist, so they must be allocated first,
        // with the same sizes as the parcel's arrays.
        initFields();
        readFromParcel(parcel);
    }

    /**
     * Fills the field with {@literal 0}s and copies the value right-aligned into it.
     * @param field byte array
     * @param value String value
     */
    private void fillField(byte[] field, String value) {
        // Bytes use the platform default charset.
        byte[] bytes = value.getBytes(Charset.defaultCharset());
        //fill field with 0
        for (int i = 0; i < field.length; i++) {
            field[i] = (byte)0x30;//ascii 0
        }

        //copy
        for (int i  = field.length - value.length(); i < field.length; i++) {
            field[i] = bytes[i - field.length + value.length()];
        }
    }

    /**
     * Fills the field with the value if the value is not longer than maxLength.
     * @param field byte array
     * @param maxLength length
     * @param value String value
     * @return true if success
     */
    private boolean setFieldIfFits(byte[] field, int maxLength, String value) {
        // A longer value is rejected and the field keeps its previous content. A null value throws
        // NullPointerException here.
        if (value.length() > maxLength) {
            return false;
        }

        fillField(field, value);
        return true;
    }

    /**
     * Allocates the fixed-size fields and fills them with spaces.
     */
    private void initFields() {
        // These sizes define the layout. Each must equal the length of the matching array in any
        // parcel given to readFromParcel.
        field12a = new byte[12];
        field3b = new byte[3];
        field12c = new byte[12];
        field3d = new byte[3];
        field1e = new byte[1];
        field2f = new byte[2];
        field2g = new byte[2];
        field1h = new byte[1];
        field8i = new byte[8];
        field8j = new byte[8];
        field4k = new byte[4];
        field19l = new byte[19];
        field3m = new byte[3];
        field4n = new byte[4];
        field4o = new byte[4];
        field40p = new byte[40];
        field1q = new byte[1];
        field8r = new byte[8];
        field9s = new byte[9];
        field1t = new byte[1];
        field1u = new byte[1];
        field35v = new byte[35];
        field32w = new byte[32];
        field32x = new byte[32];
        field8y = new byte[8];
        field1z = new byte[1];
        fieldA8 = new byte[8];
        fieldB12 = new byte[12];
        fieldC1 = new byte[1];
        fieldD109 = new byte[109];

        // A space (0x20) marks a field never set, distinct from the '0' padding a setter writes.
        Arrays.fill(field12a, (byte)0x20);
        Arrays.fill(field3b, (byte)0x20);
        Arrays.fill(field12c, (byte)0x20);
        Arrays.fill(field3d, (byte)0x20);
        Arrays.fill(field1e, (byte)0x20);
        Arrays.fill(field2f, (byte)0x20);
        Arrays.fill(field2g, (byte)0x20);
        Arrays.fill(field1h, (byte)0x20);
        Arrays.fill(field8i, (byte)0x20);
        Arrays.fill(field8j, (byte)0x20);
        Arrays.fill(field4k, (byte)0x20);
        Arrays.fill(field19l, (byte)0x20);
        Arrays.fill(field3m, (byte)0x20);
        Arrays.fill(field4n, (byte)0x20);
        Arrays.fill(field4o, (byte)0x20);
        Arrays.fill(field40p, (byte)0x20);
        Arrays.fill(field1q, (byte)0x20);
        Arrays.fill(field8r, (byte)0x20);
        Arrays.fill(field9s, (byte)0x20);
        Arrays.fill(field1t, (byte)0x20);
        Arrays.fill(field1u, (byte)0x20);
        Arrays.fill(field35v, (byte)0x20);
        Arrays.fill(field32w, (byte)0x20);
        Arrays.fill(field32x, (byte)0x20);
        Arrays.fill(field8y, (byte)0x20);
        Arrays.fill(field1z, (byte)0x20);
        Arrays.fill(fieldA8, (byte)0x20);
        Arrays.fill(fieldB12, (byte)0x20);
        Arrays.fill(fieldC1, (byte)0x20);
        Arrays.fill(fieldD109, (byte)0x20);
    }

    /**
     * Returns the total length in bytes of the transaction data.
     *
     * @return length in bytes
     */
    public int getTotalLength() {
        // Sum of all field lengths: 384 with the sizes set in initFields.
        return
            field12a.length + field3b.length + field12c.length + field3d.length +
            field1e.length + field2f.length + field2g.length + field1h.length +
            field8i.length + field8j.length + field4k.length + field19l.length +
            field3m.length + field4n.length + field4o.length + field40p.length +
            field1q.length + field8r.length + field9s.length + field1t.length +
            field1u.length + field35v.length + field32w.length + field32x.length +
            field8y.length + field1z.length + fieldA8.length + fieldB12.length +
            fieldC1.length + fieldD109.length;
    }


    /**
     * Sets field12a (at most 12 characters), left padded with {@literal 0}s.
     * @param field12a
     * @return {@code true} if length is valid
     */
    public boolean setField12a(String field12a) {
        // Example: "12" becomes "000000000012". Thirteen characters return false and change
        // nothing.
        return setFieldIfFits(this.field12a, 12, field12a);
    }
    /**
     * Sets field3b (at most 3 characters), left padded with {@literal 0}s.
     * @param field3b
     * @return {@code true} if length is valid
     */
    public boolean setField3b(String field3b) {
        return setFieldIfFits(this.field3b, 3, field3b);
    }
    /**
     * Sets field1e (1 character).
     * @param field1e
     * @return {@code true} if length is valid
     */
    public boolean setField1e(String field1e) {
        return setFieldIfFits(this.field1e, 1, field1e);
    }
    /**
     * Sets field1q (1 character).
     * @param field1q
     * @return {@code true} if length is valid
     */
    public boolean setField1q(String field1q) {
        return setFieldIfFits(this.field1q, 1, field1q);
    }
    /**
     * Sets field1t (1 character).
     * @param field1t
     * @return {@code true} if length is valid
     */
    public boolean setField1t(String field1t) {
        return setFieldIfFits(this.field1t, 1, field1t);
    }


    /**
     * Transaction Data 2 describe contents
     * @return 0
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write this TransactionData2 to a Parcel.
     *
     * @param dest destination parcel
     * @param flags flags
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This is the wire order; readFromParcel must read the same fields in the same sequence.
        // Each array is written with its length before its bytes.
        dest.writeByteArray(field12a);
        dest.writeByteArray(field3b);
        dest.writeByteArray(field12c);
        dest.writeByteArray(field3d);
        dest.writeByteArray(field1e);
        dest.writeByteArray(field2f);
        dest.writeByteArray(field2g);
        dest.writeByteArray(field1h);
        dest.writeByteArray(field8i);
        dest.writeByteArray(field8j);
        dest.writeByteArray(field4k);
        dest.writeByteArray(field19l);
        dest.writeByteArray(field3m);
        dest.writeByteArray(field4n);
        dest.writeByteArray(field4o);
        dest.writeByteArray(field40p);
        dest.writeByteArray(field1q);
        dest.writeByteArray(field8r);
        dest.writeByteArray(field9s);
        dest.writeByteArray(field1t);
        dest.writeByteArray(field1u);
        dest.writeByteArray(field35v);
        dest.writeByteArray(field32w);
        dest.writeByteArray(field32x);
        dest.writeByteArray(field8y);
        dest.writeByteArray(field1z);
        dest.writeByteArray(fieldA8);
        dest.writeByteArray(fieldB12);
        dest.writeByteArray(fieldC1);
        dest.writeByteArray(fieldD109);
    }

    /**
     * Reads the fields of this TransactionData2 from a Parcel.
     *
     * @param source source parcel
     */
    public void readFromParcel(Parcel source) {
        // Same order as writeToParcel. If an array in the parcel has a different length from the
        // field, Parcel throws and the later fields stay unread.
        source.readByteArray(field12a);
        source.readByteArray(field3b);
        source.readByteArray(field12c);
        source.readByteArray(field3d);
        source.readByteArray(field1e);
        source.readByteArray(field2f);
        source.readByteArray(field2g);
        source.readByteArray(field1h);
        source.readByteArray(field8i);
        source.readByteArray(field8j);
        source.readByteArray(field4k);
        source.readByteArray(field19l);
        source.readByteArray(field3m);
        source.readByteArray(field4n);
        source.readByteArray(field4o);
        source.readByteArray(field40p);
        source.readByteArray(field1q);
        source.readByteArray(field8r);
        source.readByteArray(field9s);
        source.readByteArray(field1t);
        source.readByteArray(field1u);
        source.readByteArray(field35v);
        source.readByteArray(field32w);
        source.readByteArray(field32x);
        source.readByteArray(field8y);
        source.readByteArray(field1z);
        source.readByteArray(fieldA8);
        source.readByteArray(fieldB12);
        source.readByteArray(fieldC1);
        source.readByteArray(fieldD109);
    }

}
