/*
 * Printout item that renders image bytes as Base64 text inside IMG tags, built through its
 * Builder.
 */
package com.welrador.dejapay.models;

import android.util.Base64;

public class DejavooPrintoutImageItem implements IDejavooPrintoutItem {
    private final byte[] imageData;

    protected DejavooPrintoutImageItem(DejavooPrintoutImageItem.Builder builder) {
        this.imageData = builder.imageData;
    }

    @Override
    public String data() {
        if(imageData != null) {
            // Base64.DEFAULT wraps long output with line breaks, so the encoded text can span
            // several lines between the tags.
            return "<IMG>" + Base64.encodeToString(imageData, Base64.DEFAULT) + "</IMG>";
        }

        // Without image bytes the item contributes an empty string.
        return "";
    }

    public static class Builder {
        private byte[] imageData;

        public Builder image(byte[] imageData) {
            this.imageData = imageData;
            return this;
        }

        public DejavooPrintoutImageItem build() {
            return new DejavooPrintoutImageItem(this);
        }
    }

}
