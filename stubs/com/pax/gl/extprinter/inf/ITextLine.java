// Stand-in for the PAX GL external printer library (vendor SDK, served by no registry): written from
// its callers in this tree, with only the members they use.
package com.pax.gl.extprinter.inf;

import com.pax.gl.extprinter.entity.EAlign;
import com.pax.gl.extprinter.entity.EAsciiFontSize;
import com.pax.gl.extprinter.entity.EChineseFontSize;

/** A line of text units. */
public interface ITextLine {

    /** A run of text with its font, alignment and spacing. */
    interface ITextUnit {
        String getText();
        ITextUnit setText(String text);
        EAsciiFontSize getAsciiSize();
        ITextUnit setAsciiSize(EAsciiFontSize fontSize);
        EChineseFontSize getChineseSize();
        ITextUnit setChineseSize(EChineseFontSize fontSize);
        EAlign getAlign();
        ITextUnit setAlign(EAlign align);
        Integer getStyle();
        ITextUnit setStyle(Integer style);
        Integer getCharSpacing();
        ITextUnit setCharSpacing(Integer charSpacing);
        Integer getScaleHeight();
        ITextUnit setScaleHeight(Integer scaleHeight);
        Integer getScaleWidth();
        ITextUnit setScaleWidth(Integer scaleWidth);
        Integer getWeight();
        ITextUnit setWeight(Integer weight);
    }
}
