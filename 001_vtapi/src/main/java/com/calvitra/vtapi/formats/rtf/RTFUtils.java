/*
 * Parses RTF bytes with Swing's RTFEditorKit and feeds each top-level element of the styled
 * document to the analyser in order, one call per element. One lazily created instance is shared.
 */
package com.calvitra.vtapi.formats.rtf;

import com.calvitra.vtapi.analysis.languagetool.Analyser;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.rtf.RTFEditorKit;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RTFUtils {

    private static RTFUtils instance = null;

    private RTFUtils() {
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized RTFUtils getInstance() {
        if (instance == null) {
            instance = new RTFUtils();
        }
        return instance;
    }

    /**
     * Reads the RTF into a styled document and hands each of its paragraphs to the analyser. A
     * paragraph the analyser cannot take, such as a blank one, is skipped.
     */
    public void scanDocument(Analyser analyser, byte[] data) throws IOException, BadLocationException {
        DefaultStyledDocument document = new DefaultStyledDocument();
        new RTFEditorKit().read(new ByteArrayInputStream(data), document, 0);

        Element root = document.getDefaultRootElement();
        for (int i = 0; i < root.getElementCount(); i++) {
            Element element = root.getElement(i);
            // The length is the end offset minus the start offset, so the text covers the whole
            // element.
            String paragraph = document.getText(element.getStartOffset(), element.getEndOffset() - element.getStartOffset());
            try {
                analyser.prepareText(paragraph);
            } catch (IOException exception) {
                // Only the index is logged. A BadLocationException is not caught here, so it ends
                // the whole scan.
                log.trace("Ignoring RTF paragraph {}", i);
            }
        }
    }
}
