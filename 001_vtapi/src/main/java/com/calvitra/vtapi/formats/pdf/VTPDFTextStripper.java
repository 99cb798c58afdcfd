/*
 * Subclasses PDFBox's text stripper to capture the text instead of writing it out. Every write
 * hook appends to one shared buffer. At each paragraph end the buffer becomes one or more
 * paragraphs for Analyser.prepareText and is then emptied.
 */
package com.calvitra.vtapi.formats.pdf;

import com.calvitra.vtapi.analysis.languagetool.Analyser;
import com.calvitra.vtapi.config.Constants;

import java.io.IOException;
import java.util.List;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

/**
 * Collects the text of each paragraph PDFBox finds, cleans up the line breaks of the layout and
 * hands the resulting paragraphs to the analyser. Stops handing on text once the thread is
 * interrupted.
 */
@Slf4j
public class VTPDFTextStripper extends PDFTextStripper {

    private final Analyser analyser;
    /**
     * Holds the text written since the last paragraph end; only writeParagraphEnd empties it.
     */
    private final StringBuilder text = new StringBuilder();
    /**
     * Once set, this flag is never cleared, so the rest of the document is dropped while
     * extraction carries on.
     */
    @Getter
    private boolean interrupted = false;

    public VTPDFTextStripper(Analyser analyser) throws IOException {
        this.analyser = analyser;
    }

    @Override
    protected void writeString(String string, List<TextPosition> textPositions) {
        text.append(string);
    }

    @Override
    protected void writeWordSeparator() {
        text.append(' ');
    }

    @Override
    protected void writeLineSeparator() {
        text.append('\n');
    }

    @Override
    protected void writeParagraphEnd() {
        // isInterrupted reads the thread's interrupt flag without clearing it.
        if (Thread.currentThread().isInterrupted()) {
            interrupted = true;
        }
        if (!interrupted) {
            for (String paragraph : normalize(text.toString())) {
                try {
                    analyser.prepareText(paragraph);
                } catch (IOException exception) {
                    // A paragraph the analyser rejects is logged and skipped; the other paragraphs
                    // of the same block still go through.
                    log.trace("Ignoring PDF paragraph '{}'", paragraph);
                }
            }
        }
        // The buffer is emptied even after an interruption, so it does not grow over the rest of
        // the document.
        text.setLength(0);
    }

    /**
     * Joins the lines of a paragraph, keeping a dash at a line end and a bullet with its text; a
     * bullet starts a new paragraph and so does a line that ends with a full stop.
     */
    private String[] normalize(String string) {
        // Each replacement works on the result of the one before, so reordering these steps
        // changes where paragraphs break.
        string = Constants.PDF_NORMALIZE_FIRST_PATTERN.matcher(string).replaceAll(" ");
        string = Constants.PDF_NORMALIZE_SECOND_PATTERN.matcher(string).replaceAll(" ");
        string = Constants.PDF_NORMALIZE_THIRD_PATTERN.matcher(string).replaceAll("$1");
        string = Constants.PDF_NORMALIZE_FOURTH_PATTERN.matcher(string).replaceAll("\n\n$3");
        string = Constants.PDF_NORMALIZE_FIFTH_PATTERN.matcher(string).replaceAll("$1 ");
        string = Constants.PDF_NORMALIZE_SIXTH_PATTERN.matcher(string).replaceAll(".\n\n");
        String[] paragraphs = Constants.PDF_NORMALIZE_SEVENTH_PATTERN.split(string);
        for (int i = 0; i < paragraphs.length; i++) {
            // Line breaks still left inside a paragraph become spaces, so each paragraph reaches
            // the analyser as a single line.
            paragraphs[i] = Constants.LINE_FEED_PATTERN.matcher(paragraphs[i]).replaceAll(" ");
        }
        return paragraphs;
    }
}
