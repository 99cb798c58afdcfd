/*
 * Mutable per-line state for PDF text extraction: the vertical bounds of the line, the last
 * positions and spacing, the page and article start flags, the items of the current line and the
 * words of the previous line. determinePositionData loads one TextPosition's coordinates into the
 * position fields. It takes direction-adjusted values when sorting by position and raw ones
 * otherwise.
 */
package com.calvitra.vtapi.formats.pdf;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.apache.pdfbox.text.TextPosition;

@Data
public class PositionContext {

    /**
     * The Y bounds start at opposite extremes, so any real coordinate replaces them in a max or
     * min comparison.
     */
    private float maxYForLine = -Float.MAX_VALUE;
    private float minYTopForLine = Float.MAX_VALUE;
    /**
     * These -1 values mark the measurements as not yet known.
     */
    private float endOfLastTextX = -1;
    private float lastWordSpacing = -1;
    private float maxHeightForLine = -1;
    private PositionWrapper lastPosition = null;
    private PositionWrapper lastLineStartPosition = null;
    private float previousAveCharWidth = -1;
    private boolean startOfPage = true;// flag to indicate start of page
    private boolean startOfArticle = true; // flag to indicate start of article
    private ArrayList<LineItem> line = new ArrayList<>();
    private List<WordWithTextPositions> previousLine = null;
    private float positionX;
    private float positionY;
    private float positionWidth;
    private float positionHeight;
    private float expectedStartOfNextWordX;

    public void determinePositionData(TextPosition position, boolean sortByPosition) {
        if (sortByPosition) {
            positionX          = position.getXDirAdj();
            positionY          = position.getYDirAdj();
            positionWidth      = position.getWidthDirAdj();
            positionHeight     = position.getHeightDir();
        } else {
            positionX          = position.getX();
            positionY          = position.getY();
            positionWidth      = position.getWidth();
            positionHeight     = position.getHeight();
        }
    }
}
