/*
 * Holds the text and formatting of one printed text fragment behind the ITextUnit interface, with
 * every setter returning the same object so settings can be chained in a single expression.
 */
package com.pax.gl.extprinter.entity;

import com.pax.gl.extprinter.inf.ITextLine.ITextUnit;

public class TextUnit implements ITextUnit {
    /**
     * Defaults make a fresh unit printable without any setter: empty text, normal sizes, left
     * alignment, 1x scale, style and spacing 0. The setters never store null, so these fields stay
     * non-null through them.
     */
    private String text = "";
    private EAsciiFontSize asciiSize = EAsciiFontSize.NORMAL;
    private EChineseFontSize chineseSize = EChineseFontSize.NORMAL;
    private EAlign align = EAlign.LEFT;
    private Integer scaleHeight = 1;
    private Integer scaleWidth = 1;
    private Integer style = 0;
    private Integer charSpacing = 0;
    /**
     * Package-private, unlike the other fields, so classes in this package can read or assign it
     * directly, bypassing the null check in setWeight.
     */
    Integer weight = 1;

    /**
     * Protected, so instances come only from this package or from subclasses.
     */
    protected TextUnit() {
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public ITextUnit setText(String text) {
        // A null argument is ignored and the previous text stays; this is returned either way, so
        // a chain such as setText(null).setAlign(...) still applies the later settings. Every
        // other setter here follows the same rule.
        if (text != null) {
            this.text = text;
        }
        return this;
    }


    @Override
    public EAsciiFontSize getAsciiSize() {
        return asciiSize;
    }

    @Override
    public ITextUnit setAsciiSize(EAsciiFontSize fontSize) {
        if (fontSize != null) {
            this.asciiSize = fontSize;
        }
        return this;
    }

    @Override
    public EChineseFontSize getChineseSize() {
        return chineseSize;
    }

    @Override
    public ITextUnit setChineseSize(EChineseFontSize fontSize) {
        if (fontSize != null) {
            this.chineseSize = fontSize;
        }
        return this;
    }

    @Override
    public EAlign getAlign() {
        return align;
    }

    @Override
    public ITextUnit setAlign(EAlign align) {
        if (align != null) {
            this.align = align;
        }
        return this;
    }

    @Override
    public Integer getStyle() {
        return style;
    }

    @Override
    public ITextUnit setStyle(Integer style) {
        if (style != null) {
            this.style = style;
        }
        return this;
    }

    @Override
    public Integer getCharSpacing() {
        return charSpacing;
    }

    @Override
    public ITextUnit setCharSpacing(Integer charSpacing) {
        if (charSpacing != null) {
            this.charSpacing = charSpacing;
        }
        return this;
    }

    @Override
    public Integer getScaleHeight() {
        return scaleHeight;
    }

    @Override
    public ITextUnit setScaleHeight(Integer scaleHeight) {
        if (scaleHeight != null) {
            this.scaleHeight = scaleHeight;
        }
        return this;
    }

    @Override
    public Integer getScaleWidth() {
        return scaleWidth;
    }

    @Override
    public ITextUnit setScaleWidth(Integer scaleWidth) {
        if (scaleWidth != null) {
            this.scaleWidth = scaleWidth;
        }
        return this;
    }

    @Override
    public Integer getWeight() {
        return weight;
    }

    @Override
    public ITextUnit setWeight(Integer weight) {
        if (weight != null) {
            this.weight = weight;
        }
        return this;
    }

}
