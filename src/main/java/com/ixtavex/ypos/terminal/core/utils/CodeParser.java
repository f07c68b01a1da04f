package com.ixtavex.ypos.terminal.core.utils;

/**
 * Reads the restaurant id out of a scanned code. A link gives its last path segment (query and
 * fragment dropped); plain text is the id itself.
 */
public final class CodeParser {

    private CodeParser() {
    }

    public static String parse(String code) throws Exception {
        String text = code == null ? "" : code.trim();
        int end = text.length();
        for (char c : new char[] {'?', '#'}) {
            int index = text.indexOf(c);
            if (index >= 0 && index < end) end = index;
        }
        text = text.substring(0, end);
        while (text.endsWith("/")) text = text.substring(0, text.length() - 1);
        String id = text.substring(text.lastIndexOf('/') + 1);
        if (id.isEmpty()) {
            throw new IllegalArgumentException("No restaurant id in code: " + code);
        }
        return id;
    }
}
