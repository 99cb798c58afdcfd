package com.calvitra.vtapi.formats.pdf;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.apache.pdfbox.text.TextPosition;

/**
 * A word of a line with the text positions of its characters.
 */
@Data
@AllArgsConstructor
public class WordWithTextPositions {
    private String text;
    private List<TextPosition> textPositions;
}
