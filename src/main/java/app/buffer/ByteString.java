/*
 * Holds a byte array and derives text, Base64, lowercase hex, MD5 and case-mapped copies from it,
 * each wrapped in a fresh array. Range checks and equality all end in the bounds-checked
 * rangeEquals over byte[], and the hash is cached lazily.
 */
package app.buffer;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

import ru.pelveno.reader.codec.ByteArrays;
import ru.pelveno.reader.codec.HexUtils;

/**
 * An immutable sequence of bytes.
 */
public class ByteString {

    /**
     * The constructor keeps this array without copying it; toByteArray hands out a copy, while
     * internalArray and write expose it to package code.
     */
    final byte[] data;
    transient int hash;

    ByteString(byte[] data) {
        this.data = data;
    }

    public String utf8() {
        return new String(data, StandardCharsets.UTF_8);
    }

    public String base64() {
        return Base64.getEncoder().encodeToString(data);
    }

    public String hex() {
        return HexUtils.toHex(data).toLowerCase();
    }

    public ByteString md5() {
        try {
            return new ByteString(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to run.
            throw new AssertionError(e);
        }
    }

    public ByteString toAsciiLowercase() {
        byte[] result = data.clone();
        for (int i = 0; i < result.length; i++) {
            // Adds 32, so 'Q' (0x51) becomes 'q' (0x71); other bytes, including negative UTF-8
            // bytes, stay unchanged.
            if (result[i] >= 'A' && result[i] <= 'Z') result[i] += 'a' - 'A';
        }
        return new ByteString(result);
    }

    public ByteString toAsciiUppercase() {
        byte[] result = data.clone();
        for (int i = 0; i < result.length; i++) {
            if (result[i] >= 'a' && result[i] <= 'z') result[i] -= 'a' - 'A';
        }
        return new ByteString(result);
    }

    public ByteString substring(int beginIndex, int endIndex) {
        // A begin equal to the end yields an empty copy; for size 4, substring(1, 3) copies
        // indices 1 and 2.
        if (beginIndex < 0 || endIndex > data.length || endIndex < beginIndex) {
            throw new IllegalArgumentException("beginIndex=" + beginIndex + " endIndex=" + endIndex);
        }
        return new ByteString(Arrays.copyOfRange(data, beginIndex, endIndex));
    }

    public byte getByte(int pos) {
        return data[pos];
    }

    public int size() {
        return data.length;
    }

    public byte[] toByteArray() {
        return data.clone();
    }

    byte[] internalArray() {
        return data;
    }

    void write(SegmentBuffer buffer) {
        buffer.write(data, 0, data.length);
    }

    public boolean rangeEquals(int offset, ByteString other, int otherOffset, int byteCount) {
        // Swaps roles so the other's offset is checked against its own length.
        return other.rangeEquals(otherOffset, data, offset, byteCount);
    }

    public boolean rangeEquals(int offset, byte[] other, int otherOffset, int byteCount) {
        // The form offset <= length - byteCount keeps offset + byteCount from overflowing, and bad
        // ranges give false, not an exception: for size 4, offset 2 and count 3, the test 2 <= 1
        // fails.
        return offset >= 0 && offset <= data.length - byteCount
                && otherOffset >= 0 && otherOffset <= other.length - byteCount
                && ByteArrays.rangeEquals(data, offset, other, otherOffset, byteCount);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        return o instanceof ByteString && ((ByteString) o).size() == data.length
                && ((ByteString) o).rangeEquals(0, data, 0, data.length);
    }

    @Override
    public int hashCode() {
        int result = hash;
        // Zero marks a hash not yet computed, so content that hashes to 0 is recomputed on each
        // call.
        return result != 0 ? result : (hash = Arrays.hashCode(data));
    }

    @Override
    public String toString() {
        return "[hex=" + hex() + "]";
    }
}
