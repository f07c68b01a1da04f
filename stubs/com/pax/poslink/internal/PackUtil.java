// Stand-in for the PAX POSLink SDK (vendor SDK, served by no registry): written from its callers in this
// tree, with only the members they use.
package com.pax.poslink.internal;

import com.pax.poslink.entity.MultiMerchant;

/** Packing helpers: fields are separated by FS (0x1C), sub-fields by US (0x1F), ETX and LRC close a message. */
public final class PackUtil {
    public static final char STX = 0x02;
    public static final char ETX = 0x03;
    public static final char FS = 0x1c;
    public static final char US = 0x1f;

    private PackUtil() {
    }

    /** The multi-merchant part of ExtData: its fields as key=value pairs, separated by US. */
    public static String packMultiMerchant(MultiMerchant multiMerchant) {
        StringBuilder builder = new StringBuilder();
        for (java.lang.reflect.Field field : multiMerchant.getClass().getFields()) {
            try {
                Object value = field.get(multiMerchant);
                if (value instanceof String && !((String) value).isEmpty()) {
                    builder.append(field.getName().toUpperCase()).append('=').append(value).append(US);
                }
            } catch (IllegalAccessException ignored) {
            }
        }
        return builder.toString();
    }

    /** Drops a trailing US from packed ExtData. */
    public static String formatExtData(String extData) {
        return extData.endsWith(String.valueOf(US)) ? extData.substring(0, extData.length() - 1) : extData;
    }

    /** command FS version, the packer's fields, ETX and the LRC; -1004 for an unknown command. */
    public static <T> int packRequest(String transType, String command, T request, StringBuilder out, RequestPacker<T> packer) {
        if (command == null || command.isEmpty() || packer == null) {
            return -1004;
        }
        StringBuilder body = new StringBuilder(command).append(FS).append("1.28");
        int code = packer.fill(request, body);
        if (code != 0) {
            return code;
        }
        body.append(ETX);
        char lrc = 0;
        for (int i = 0; i < body.length(); i++) {
            lrc ^= body.charAt(i);
        }
        out.append(body).append(lrc);
        return 0;
    }
}
