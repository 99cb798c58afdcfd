/*
 * Boxes a single PDFBox TextPosition; Lombok adds accessors, equality and a one-argument
 * constructor.
 */
package com.calvitra.vtapi.formats.pdf;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.apache.pdfbox.text.TextPosition;

/**
 * A text position of a line being laid out.
 */
@Data
@AllArgsConstructor
public class PositionWrapper {
    private TextPosition textPosition;
}
