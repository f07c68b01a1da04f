package app.buffer;

import javax.annotation.Nullable;

final class SegmentPool {
    /** The maximum size of pooled segments in bytes. */
    static final long MAX_SIZE = 64 * 1024; // 64 KiB.

    /** The size of each segment's byte array. */
    static final int SEGMENT_SIZE = 8192;

    /**
     * The size required before we will share a byte array instead of copying it.
     */
    static final int COMPACT_THRESHOLD = 1024;

    /** Singly-linked list of segments. */
    @Nullable
    static Segment head;

    /** Total bytes in this pool. */
    static long byteCount;

    /**
     * Holds only static state and is never instantiated.
     */
    private SegmentPool() {
    }

    /**
     * Returns a recycled segment, or if one is not available returns a new
     * segment.
     */
    static Segment take() {
        // Only the list access is locked; a new segment is allocated outside the lock when the
        // pool is empty.
        synchronized (SegmentPool.class) {
            if (head != null) {
                Segment result = head;
                head = result.next;
                // Clears the pool link so the segment leaves the pool unlinked, as recycle
                // expects.
                result.next = null;
                byteCount -= SEGMENT_SIZE;
                return result;
            }
        }

        return new Segment();
    }

    /**
     * Recycles {@code segment} to be taken later. This segment will be added to the
     * pool if there's room; shared segments are never pooled.
     */
    static void recycle(Segment segment) {
        if (segment.next != null || segment.prev != null) {
            throw new IllegalArgumentException();
        }

        if (segment.shared) {
            return;
        }

        synchronized (SegmentPool.class) {
            // MAX_SIZE / SEGMENT_SIZE caps the pool at 8 segments; extra ones are left to the
            // garbage collector.
            if (byteCount + SEGMENT_SIZE > MAX_SIZE) {
                return; // Pool is full.
            }
            byteCount += SEGMENT_SIZE;
            segment.next = head;
            // Resets the read and write positions so take returns an empty segment.
            segment.limit = segment.pos = 0;
            head = segment;
        }
    }
}
