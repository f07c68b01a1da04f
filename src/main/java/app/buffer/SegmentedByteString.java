/*
 * Presents the first byteCount bytes of a segment buffer as a byte string without copying them.
 * The constructor records each covered segment's byte array with a directory of cumulative end
 * offsets and start positions, and marks those segments shared, which keeps the segment pool from
 * recycling them. getByte and rangeEquals map a logical position to a segment by binary search
 * over the directory. The text, digest, case and substring operations first flatten everything
 * into a plain ByteString. write() hands the same arrays back to a buffer as new non-owning
 * segments.
 */
package app.buffer;

import java.util.Arrays;

import ru.pelveno.reader.codec.ByteArrays;

/**
 * An immutable view of a {@link SegmentBuffer}. A byte string is a sequence of
 * bytes.
 */
final class SegmentedByteString extends ByteString {
    /** The underlying byte arrays of each segment */
    final transient byte[][] segments;

    /**
     * The segment offset directory.
     * The first half of this array is the cumulative byte count for each segment starting at 0,
     * the last element of the first half is the total size of the underlying segment buffer.
     * The second half of this array is the position of each segment to start at.
     */
    final transient int[] directory;

    /**
     * Walks the buffer twice from its head: the first pass only counts the segments needed to
     * cover byteCount so both arrays can be sized exactly, and the second fills them.
     */
    SegmentedByteString(SegmentBuffer buffer, int byteCount) {
        super(null);
        ByteArrays.checkOffsetAndCount(buffer.size, 0, byteCount);
        int offset = 0;
        Segment p = buffer.head;
        int segmentCount = 0;
        // Compute size of segments array.
        while (offset < byteCount) {
            // An empty segment inside the covered range is treated as a broken invariant rather
            // than skipped, since it would repeat the previous directory entry.
            if (p.limit == p.pos) {
                throw new AssertionError("s.limit == s.pos"); // Empty segment.
            }
            offset += p.limit - p.pos;
            segmentCount++;
            p = p.next;
        }
        this.segments = new byte[segmentCount][];
        this.directory = new int[segmentCount * 2];

        Segment current = buffer.head;
        offset = 0;
        int segmentIndex = 0;
        while (offset < byteCount) {
            segments[segmentIndex] = current.data;
            offset += current.limit - current.pos;
            // The last segment may hold more bytes than requested, so clamping makes the final
            // cumulative entry equal byteCount. Example: segments with pos 10, limit 110 and pos
            // 0, limit 50 and byteCount 120 give directory [100, 120, 10, 0].
            if (offset > byteCount) {
                offset = byteCount;
            }
            directory[segmentIndex] = offset;
            // The start is copied here because split and writeTo later advance the segment's own
            // pos field.
            directory[segments.length + segmentIndex] = current.pos;

            // Mark segment as shared.
            current.shared = true;

            segmentIndex++;
            current = current.next;
        }
    }

    /**
     * Each method that delegates through asByteString builds a full flat copy of every segment on
     * every call.
     */
    @Override
    public String utf8() {
        return asByteString().utf8();
    }

    @Override
    public String base64() {
        return asByteString().base64();
    }

    @Override
    public String hex() {
        return asByteString().hex();
    }

    @Override
    public ByteString md5() {
        return asByteString().md5();
    }

    @Override
    public ByteString toAsciiLowercase() {
        return asByteString().toAsciiLowercase();
    }

    @Override
    public ByteString toAsciiUppercase() {
        return asByteString().toAsciiUppercase();
    }

    @Override
    public ByteString substring(int beginIndex, int endIndex) {
        return asByteString().substring(beginIndex, endIndex);
    }

    @Override
    public byte getByte(int pos) {
        ByteArrays.checkOffsetAndCount(directory[segments.length - 1], pos, 1);
        int segmentIndex = segmentIndex(pos);
        // With the directory [100, 120, 10, 0], getByte(105) picks segment 1, subtracts its offset
        // 100 and adds its start 0, reading segments[1][5].
        int segmentOffset = segmentIndex == 0 ? 0 : directory[segmentIndex - 1];
        int segmentPos = directory[segments.length + segmentIndex];
        return segments[segmentIndex][(pos - segmentOffset) + segmentPos];
    }

    private int segmentIndex(int pos) {
        // Entries are exclusive end offsets, so pos + 1 is searched. pos 99 finds 100 at index 0,
        // and pos 100 misses 101 and gets insertion point 1 back through ~i.
        int i = Arrays.binarySearch(directory, 0, segments.length, pos + 1);
        return i < 0 ? ~i : i;
    }

    @Override
    public int size() {
        return directory[segments.length - 1];
    }

    @Override
    public byte[] toByteArray() {
        byte[] result = new byte[directory[segments.length - 1]];
        int segmentOffset = 0;
        // Each segment contributes the bytes between the previous cumulative offset and its own,
        // read from its recorded start. In the example that is 100 bytes from index 10 of the
        // first array, then 20 from index 0 of the second.
        for (int algorithm = 0, last = segments.length; algorithm < last; algorithm++) {
            int pos = directory[last + algorithm];
            int nextSegmentOffset = directory[algorithm];

            System.arraycopy(segments[algorithm], pos, result, segmentOffset, nextSegmentOffset - segmentOffset);
            segmentOffset = nextSegmentOffset;
        }
        return result;
    }

    @Override
    void write(SegmentBuffer buffer) {
        int segmentOffset = 0;
        for (int algorithm = 0, last = segments.length; algorithm < last; algorithm++) {
            int pos = directory[last + algorithm];
            int nextSegmentOffset = directory[algorithm];

            // The new segment covers the same slice this string reads and is shared and not the
            // owner. writeTo therefore refuses it as a sink, and compact on the segment after it
            // returns without moving data.
            Segment segment = new Segment(
                    segments[algorithm], pos, pos + nextSegmentOffset - segmentOffset, true, false);
            // An empty buffer gets a one-element circular list. Otherwise the segment is pushed
            // after head.prev, the tail, so the segments append in order.
            if (buffer.head == null) {
                segment.prev = segment.next = segment;
                buffer.head = segment;
            } else {
                buffer.head.prev.push(segment);
            }
            segmentOffset = nextSegmentOffset;
        }
        buffer.size += segmentOffset;
    }

    @Override
    public boolean rangeEquals(int offset, ByteString other, int otherOffset, int byteCount) {
        // An out-of-range offset gives false instead of throwing. This overload leaves checking
        // otherOffset to other.rangeEquals, while the byte-array overload checks it here.
        if (offset < 0 || offset > size() - byteCount) {
            return false;
        }

        int segmentIndex = segmentIndex(offset);
        while (byteCount > 0) {
            int segmentOffset = segmentIndex == 0 ? 0 : directory[segmentIndex - 1];
            int segmentPos = directory[segments.length + segmentIndex];
            int segmentSize = directory[segmentIndex] - segmentOffset;
            // stepSize is the number of bytes left in the current segment from offset, capped at
            // byteCount. With the example directory, offset 95 and byteCount 10 compare 5 bytes at
            // index 105 of segment 0, then 5 bytes at index 0 of segment 1.
            int stepSize = Math.min(byteCount, segmentSize + segmentOffset - offset);
            if (!other.rangeEquals(otherOffset, segments[segmentIndex],
                    offset - segmentOffset + segmentPos, stepSize)) {
                return false;
            }
            offset += stepSize;
            otherOffset += stepSize;
            byteCount -= stepSize;
            segmentIndex++;
        }

        return true;
    }

    @Override
    public boolean rangeEquals(
            int offset, byte[] other, int otherOffset, int byteCount) {
        if (offset < 0 || offset > size() - byteCount
                || otherOffset < 0 || otherOffset > other.length - byteCount) {
            return false;
        }

        int segmentIndex = segmentIndex(offset);
        while (byteCount > 0) {
            int segmentOffset = segmentIndex == 0 ? 0 : directory[segmentIndex - 1];
            int segmentPos = directory[segments.length + segmentIndex];
            int segmentSize = directory[segmentIndex] - segmentOffset;
            int stepSize = Math.min(byteCount, segmentSize + segmentOffset - offset);
            if (!ByteArrays.rangeEquals(segments[segmentIndex],
                    offset - segmentOffset + segmentPos, other, otherOffset, stepSize)) {
                return false;
            }
            offset += stepSize;
            otherOffset += stepSize;
            byteCount -= stepSize;
            segmentIndex++;
        }

        return true;
    }

    private ByteString asByteString() {
        return new ByteString(toByteArray());
    }

    @Override
    byte[] internalArray() {
        return toByteArray();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o instanceof ByteString) {
            ByteString byteString = (ByteString) o;
            // Equal sizes are checked first so the range comparison covers both strings
            // completely.
            return byteString.size() == size()
                    && rangeEquals(0, byteString, 0, size());
        } else {
            return false;
        }
    }

    /**
     * Computes the hash for this segmented byte string.
     *
     * @return hashCode
     */
    @Override
    public int hashCode() {
        // Zero in the inherited hash field means not yet computed, so a string whose hash really
        // is zero is recomputed on every call.
        int result = hash;
        if (result != 0) {
            return result;
        }

        result = 1;
        int segmentOffset = 0;
        for (int algorithm = 0, last = segments.length; algorithm < last; algorithm++) {
            byte[] segment = segments[algorithm];
            int pos = directory[last + algorithm];
            int nextSegmentOffset = directory[algorithm];

            int end = pos + (nextSegmentOffset - segmentOffset);
            for (int i = pos; i < end; i++) {
                // Uses the same formula as Arrays.hashCode on the flattened bytes, without
                // building that array.
                result = 31 * result + segment[i];
            }
            segmentOffset = nextSegmentOffset;
        }
        hash = result;
        return result;
    }

    @Override
    public String toString() {
        return asByteString().toString();
    }
}
