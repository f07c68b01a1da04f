/*
 * Appends bytes to a ring of pool segments, where head.prev is the tail. write fills the tail,
 * gets another from writableSegment whenever it fills, and adds the count to size once.
 */
package app.buffer;

import ru.pelveno.reader.codec.ByteArrays;

/**
 * Bytes held in a circular list of pooled segments.
 */
public final class SegmentBuffer {

    Segment head;
    long size;

    public SegmentBuffer write(byte[] source, int offset, int byteCount) {
        ByteArrays.checkOffsetAndCount(source.length, offset, byteCount);
        int limit = offset + byteCount;
        while (offset < limit) {
            Segment tail = writableSegment();
            // With 10 bytes free and 25 left, 10 are copied and the next pass gets another
            // segment.
            int toCopy = Math.min(limit - offset, SegmentPool.SEGMENT_SIZE - tail.limit);
            System.arraycopy(source, offset, tail.data, tail.limit, toCopy);
            offset += toCopy;
            tail.limit += toCopy;
        }
        size += byteCount;
        return this;
    }

    private Segment writableSegment() {
        if (head == null) {
            head = SegmentPool.take();
            return head.next = head.prev = head;
        }
        Segment tail = head.prev;
        // A tail that is not owner is never written into, so one is pushed even if it has room.
        if (tail.limit == SegmentPool.SEGMENT_SIZE || !tail.owner) {
            tail = tail.push(SegmentPool.take());
        }
        return tail;
    }
}
