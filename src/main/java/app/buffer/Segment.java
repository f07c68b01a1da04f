package app.buffer;

import javax.annotation.Nullable;

/**
 * A segment of a buffer.
 * <p>
 * Each segment in a buffer is a circularly-linked list node referencing the following and preceding
 * segments in the buffer.
 * <p>
 * Each segment in the pool is a singly-linked list node referencing the rest of segments in the
 * pool.
 * <p>
 * The underlying byte arrays of segments may be shared between buffers and byte strings. When a
 * segment's byte array is shared the segment may not be recycled, nor may its byte data be
 * changed.
 * The lone exception is that the owner segment is allowed to append to the segment, writing data at
 * {@code limit} and beyond. There is a single owning segment for each byte array. Positions,
 * limits, prev, and next references are not shared.
 */
final class Segment {
    /**
     * The next segment in a circular linked list.
     */
    Segment next;
    /**
     * The previous segment in a circular linked list.
     */
    Segment prev;
    /**
     * The byte array of this segment.
     */
    final byte[] data;
    /**
     * The first byte of available data ready to be read.
     */
    int pos;
    /**
     * The first byte of writable data following the valid data.
     */
    int limit;
    /**
     * If this considered the owner of this segment.
     */
    boolean owner;

    /**
     * If this segment is shared with other buffers or segment pools.
     */
    boolean shared;

    /**
     * Constructor for an allocated segment.
     */
    Segment() {
        // A fresh array is owned by this segment alone, so it may be written anywhere and recycled
        // later; pos and limit start at 0.
        this.data = new byte[SegmentPool.SEGMENT_SIZE];
        this.owner = true;
        this.shared = false;
    }

    /**
     * Constructor for a shared segment. Segments that share a byte array may hold the same data,
     * but point to different offsets and limits.
     */
    Segment(byte[] data, int pos, int limit, boolean shared, boolean owner) {
        this.data = data;
        this.pos = pos;
        this.limit = limit;
        this.shared = shared;
        this.owner = owner;
    }

    /**
     * Returns a new segment that shares the underlying byte array with this.
     */
    final Segment sharedCopy() {
        // The original is marked shared too, so it is never recycled and writeTo never shifts its
        // bytes out from under the copy.
        this.shared = true;
        // The copy is never the owner, so appends can only go through the segment that owned the
        // array before.
        return new Segment(this.data, this.pos, this.limit, true, false);
    }

    /**
     * Removes this segment from a circularly-linked list. Returns either the next segment in
     * the list, or null if it is the last segment.
     */
    @Nullable
    public final Segment pop() {
        // A lone segment points to itself, so null here means the list is now empty.
        Segment result = next != this ? next : null;
        prev.next = next;
        next.prev = prev;
        next = null;
        prev = null;
        return result;
    }

    /**
     * Inserts {@code segment} immediately after this segment. Returns the inserted segment.
     */
    public final Segment push(Segment segment) {
        // This segment must already be linked, even if only to itself, or next.prev fails.
        segment.prev = this;
        segment.next = next;
        next.prev = segment;
        next = segment;

        return segment;
    }

    /**
     * Splits this head of a circularly-linked list into two segments and returns the new prefix
     * segment holding the first {@code byteCount} bytes.
     */
    public final Segment split(int byteCount) {
        // The prefix may not be empty and may not take more than the readable bytes.
        if (byteCount <= 0 || byteCount > this.limit - this.pos) {
            throw new IllegalArgumentException();
        }

        // If there aren't many bytes to copy, do it directly without forking.
        Segment prefix;
        // Large prefixes share the array instead of copying; below COMPACT_THRESHOLD (1024) a copy
        // into a pooled segment keeps the arrays small and unshared.
        if (byteCount >= SegmentPool.COMPACT_THRESHOLD) {
            prefix = sharedCopy(); // Optimized for many-byte splits.
        } else {
            prefix = SegmentPool.take(); // Optimized for short reads.
            System.arraycopy(data, this.pos, prefix.data, 0, byteCount);
        }

        // A shared copy starts at this.pos and a pooled one at 0, so the limit is set relative to
        // prefix.pos.
        prefix.limit = prefix.pos + byteCount;
        this.pos += byteCount;
        // The prefix goes just before this segment. If this was the head, the caller must make the
        // prefix the new head.
        this.prev.push(prefix);
        return prefix;
    }

    /**
     * Moves this segment's data into the preceding segment when it is owned and has enough room,
     * then removes and recycles this segment. Throws if this is the only segment in the list.
     */
    public final void compact() {
        // There is no other segment to move the bytes into.
        if (this.prev == this) {
            throw new IllegalStateException();
        }

        if (!this.prev.owner) {
            return;
        }

        int byteCount = this.limit - this.pos;
        // The bytes before prev.pos count as free only if prev can be shifted down, which a shared
        // array forbids. Example: limit 6000, pos 1000, unshared gives 8192 - 6000 + 1000 = 3192.
        int availableByteCount = SegmentPool.SEGMENT_SIZE - this.prev.limit + (prev.shared ? 0 : prev.pos);

        if (byteCount > availableByteCount) {
            return; // cannot compact: not enough writable space in owner
        }

        // Pop and recycle only after the bytes are moved, since recycle needs an unlinked segment
        // and resets pos and limit.
        writeTo(this.prev, byteCount);
        pop();
        SegmentPool.recycle(this);
    }

    /**
     * Moves {@code byteCount} bytes from this segment to {@code sink}.
     */
    public final void writeTo(Segment sink, int byteCount) {
        if (!sink.owner) {
            throw new IllegalArgumentException();
        }
        // The tail has no room, so shift the readable bytes to index 0. A shared array cannot be
        // shifted because other views still read those positions.
        if (sink.limit + byteCount > SegmentPool.SEGMENT_SIZE) {
            if (sink.shared) {
                throw new IllegalArgumentException();
            }
            if (sink.limit + byteCount - sink.pos > SegmentPool.SEGMENT_SIZE) {
                throw new IllegalArgumentException();
            }
            // We can't fit byteCount bytes at the sink's current position. Shift sink first.
            int pos = sink.pos;
            System.arraycopy(sink.data, pos, sink.data, 0, sink.limit - pos);
            sink.limit -= sink.pos;
            sink.pos = 0;
        }

        System.arraycopy(this.data, this.pos, sink.data, sink.limit, byteCount);
        sink.limit += byteCount;
        this.pos += byteCount;
    }
}
