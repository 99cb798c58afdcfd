/*
 * Wraps one PDFBox TextPosition as an item of a text line, or acts as a marker between words.
 */
package com.calvitra.vtapi.formats.pdf;

import lombok.Getter;

import org.apache.pdfbox.text.TextPosition;

@Getter
public class LineItem {
    @Getter
    private static final LineItem WORD_SEPARATOR = new LineItem();

    private final TextPosition textPosition;

    private LineItem() {
        textPosition = null;
    }

    public LineItem(TextPosition textPosition) {
        this.textPosition = textPosition;
    }

    public static LineItem getWordSeparator() {
        return WORD_SEPARATOR;
    }

    /**
     * This tests only for a null position, so the public constructor given null also yields a
     * separator.
     */
    public boolean isWordSeparator() {
        return textPosition == null;
    }
}
