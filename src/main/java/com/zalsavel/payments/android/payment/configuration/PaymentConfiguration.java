/*
 * Writes the configuration to a DataOutputStream and rebuilds it from a DataInputStream in a fixed
 * binary layout with no field names. The outer serialize writes the flag, then for each optional
 * part a presence boolean followed by that part's own serialize output; the outer
 * Companion.deserialize reads in exactly that order and calls the nested Companions to rebuild
 * each part. Writer and reader must change together, because a mismatch shifts every following
 * read.
 */
package com.zalsavel.payments.android.payment.configuration;

import com.zalsavel.payments.android.payment.GratuityRequestType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Payment configuration holding the account type selection flag and the optional
 * installment and gratuity parts; it can be written to and read from a data stream.
 */
public final class PaymentConfiguration {

    /**
     * Holds configuration for how gratuity flows should be handled: the {@link GratuityRequestType}
     * style, the minimum payment app version supporting that style and the maximum tip percentage.
     */
    public static final class Gratuity {
        private final GratuityRequestType style;
        private final String minimumVersion;
        private final int maxPercentage;

        public Gratuity(GratuityRequestType style, String minimumVersion, int maxPercentage) {
            this.style = style;
            this.minimumVersion = minimumVersion;
            this.maxPercentage = maxPercentage;
        }

        public GratuityRequestType getStyle() {
            return style;
        }

        public String getMinimumVersion() {
            return minimumVersion;
        }

        public int getMaxPercentage() {
            return maxPercentage;
        }

        public void serialize(DataOutputStream stream) throws IOException {
            // The enum becomes an int tag, Extra as 1 and Total as 2; a null style makes this
            // switch throw NullPointerException.
            switch (style) {
                case Extra:
                    stream.writeInt(TYPE_EXTRA);
                    break;
                case Total:
                    stream.writeInt(TYPE_TOTAL);
                    break;
            }
            // writeUTF throws NullPointerException on a null minimumVersion and
            // UTFDataFormatException if its encoded form exceeds 65535 bytes.
            stream.writeUTF(minimumVersion);
            stream.writeInt(maxPercentage);
        }

        /**
         * These tags are the stored form of the style, so changing their values makes previously
         * written data unreadable or read back as the other style.
         */
        private static final int TYPE_EXTRA = 1;
        private static final int TYPE_TOTAL = 2;

        public static final Companion Companion = new Companion();

        public static final class Companion {
            private Companion() {}

            public Gratuity deserialize(DataInputStream stream) throws IOException {
                GratuityRequestType style;
                int type = stream.readInt();
                // Any tag other than 1 or 2 ends the read with an IOException, so a corrupted or
                // misaligned stream fails here before the string and percentage are read.
                switch (type) {
                    case TYPE_EXTRA:
                        style = GratuityRequestType.Extra;
                        break;
                    case TYPE_TOTAL:
                        style = GratuityRequestType.Total;
                        break;
                    default:
                        throw new IOException("Unknown gratuity type " + type);
                }
                String minimumVersion = stream.readUTF();
                int maxPercentage = stream.readInt();
                return new Gratuity(style, minimumVersion, maxPercentage);
            }
        }
    }

    private final boolean accountTypeSelectionEnabled;
    private final Installments installmentConfig;
    private final Gratuity gratuityConfiguration;

    public PaymentConfiguration(boolean accountTypeSelectionEnabled,
                                Installments installmentConfig,
                                Gratuity gratuityConfiguration) {
        this.accountTypeSelectionEnabled = accountTypeSelectionEnabled;
        this.installmentConfig = installmentConfig;
        this.gratuityConfiguration = gratuityConfiguration;
    }

    public boolean getAccountTypeSelectionEnabled() {
        return accountTypeSelectionEnabled;
    }

    public Installments getInstallmentConfig() {
        return installmentConfig;
    }

    public Gratuity getGratuityConfiguration() {
        return gratuityConfiguration;
    }

    /**
     * Example: flag true, no installments and a gratuity of Extra, "1.2", 20 is written as true,
     * false, true, int 1, the UTF string, then int 20.
     */
    public void serialize(DataOutputStream stream) throws IOException {
        stream.writeBoolean(accountTypeSelectionEnabled);
        // A null part contributes only a single false byte; the reader uses that byte to leave the
        // part null.
        if (installmentConfig != null) {
            stream.writeBoolean(true);
            installmentConfig.serialize(stream);
        } else {
            stream.writeBoolean(false);
        }
        if (gratuityConfiguration != null) {
            stream.writeBoolean(true);
            gratuityConfiguration.serialize(stream);
        } else {
            stream.writeBoolean(false);
        }
    }

    public static final class Installments {
        /*
          minimum:
          The minimum amount required to allow some set of installment plans
        */
        private final long minimum;

        /*
          options:
          The set of possible numbers of installments enabled
        */
        private final int[] options;

        public Installments(long minimum, int[] options) {
            this.minimum = minimum;
            this.options = options;
        }

        public long getMinimum() {
            return minimum;
        }

        public int[] getOptions() {
            return options;
        }

        /**
         * Layout is the minimum as 8 bytes, the option count as 4 bytes, then 4 bytes per option;
         * minimum 5000 with options {3, 6} takes 8 + 4 + 2 × 4 = 20 bytes.
         */
        public void serialize(DataOutputStream stream) throws IOException {
            stream.writeLong(minimum);
            stream.writeInt(options.length);
            for (int option : options) {
                stream.writeInt(option);
            }
        }

        public static final Companion Companion = new Companion();

        public static final class Companion {
            private Companion() {}

            public Installments deserialize(DataInputStream stream) throws IOException {
                long minimum = stream.readLong();
                // The count comes straight from the stream; a negative value makes the allocation
                // throw NegativeArraySizeException, and a count larger than the remaining data
                // ends in EOFException from readInt.
                int numberOfOptions = stream.readInt();
                int[] options = new int[numberOfOptions];
                for (int i = 0; i < options.length; i++) {
                    options[i] = stream.readInt();
                }
                return new Installments(minimum, options);
            }
        }
    }

    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {}

        /**
         * Reads the flag, then each presence boolean followed by its part, in the order serialize
         * writes them; a part whose boolean is false stays null.
         */
        public static PaymentConfiguration deserialize(DataInputStream stream) throws IOException {
            boolean accountTypeSelection = stream.readBoolean();
            Installments installmentOption = null;
            if (stream.readBoolean()) {
                installmentOption = Installments.Companion.deserialize(stream);
            }
            Gratuity gratuity = null;
            if (stream.readBoolean()) {
                gratuity = Gratuity.Companion.deserialize(stream);
            }
            return new PaymentConfiguration(accountTypeSelection, installmentOption, gratuity);
        }
    }
}
