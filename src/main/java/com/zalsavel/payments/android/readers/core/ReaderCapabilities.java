/*
 * Holds four reader capability flags and converts them to and from a bit mask. encodeToLong ORs in
 * one bit per true flag, and Companion.decodeFromInt tests the same four bits, so decoding an
 * encoded value restores the same flags.
 */
package com.zalsavel.payments.android.readers.core;

public final class ReaderCapabilities {
    private final boolean hasMagstripe;
    private final boolean hasContactless;
    private final boolean hasGratuitySupport;
    private final boolean isIntegratedReader;

    public ReaderCapabilities(boolean hasMagstripe, boolean hasContactless, boolean hasGratuitySupport, boolean isIntegratedReader) {
        super();
        this.hasMagstripe = hasMagstripe;
        this.hasContactless = hasContactless;
        this.hasGratuitySupport = hasGratuitySupport;
        this.isIntegratedReader = isIntegratedReader;
    }

    public final boolean getHasMagstripe() {
        return this.hasMagstripe;
    }

    public final boolean getHasContactless() {
        return this.hasContactless;
    }

    public final boolean getHasGratuitySupport() {
        return this.hasGratuitySupport;
    }

    public final boolean isIntegratedReader() {
        return this.isIntegratedReader;
    }

    /**
     * Each true flag adds its own bit; magstripe and contactless true with the other two false
     * gives 1 | 2 = 3, and all four true gives 15.
     */
    public final long encodeToLong() {
        long result = this.hasMagstripe ? FLAG_MAGSTRIPE : 0L;
        result |= this.hasContactless ? FLAG_CONTACTLESS : 0L;
        result |= this.hasGratuitySupport ? FLAG_HAS_GRATUITY_SUPPORT : 0L;
        result |= this.isIntegratedReader ? FLAG_INTEGRATED_READER : 0L;
        return result;
    }

    public static final class Companion {
        public final ReaderCapabilities decodeFromInt(long flags) {
            // Bits above the lowest four are ignored, so 19 (16 + 2 + 1) decodes like 3, with only
            // magstripe and contactless set, and zero decodes to all flags false.
            return new ReaderCapabilities((flags & FLAG_MAGSTRIPE) != 0L, (flags & FLAG_CONTACTLESS) != 0L, (flags & FLAG_HAS_GRATUITY_SUPPORT) != 0L, (flags & FLAG_INTEGRATED_READER) != 0L);
        }

        private Companion() {
        }
    }

    /**
     * The bit values that encodeToLong and decodeFromInt use.
     */
    private static final long FLAG_MAGSTRIPE = 1L;
    private static final long FLAG_CONTACTLESS = 2L;
    private static final long FLAG_HAS_GRATUITY_SUPPORT = 4L;
    private static final long FLAG_INTEGRATED_READER = 8L;

    public static final Companion Companion
    = new Companion();

    /**
     * Static shortcut that delegates to the Companion instance, so callers need not go through the
     * Companion field.
     */
    public static final ReaderCapabilities decodeFromInt(long flags) {
        return Companion.decodeFromInt(flags);
    }
}
