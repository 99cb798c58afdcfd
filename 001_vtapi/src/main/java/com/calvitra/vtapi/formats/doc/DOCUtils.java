/*
 * Extracts analysable text from legacy binary Word documents with Apache POI HWPF. scanDocument
 * walks every paragraph and asks getText to rebuild it from visible, non-deleted character runs,
 * which also sets the shared context flags. Non-blank text that is neither hidden nor holding
 * embedded objects goes through stripWordBinaryStuff to analyser.prepareText. One stateless
 * instance is created lazily under a synchronized getInstance.
 */
package com.calvitra.vtapi.formats.doc;

import com.calvitra.vtapi.analysis.languagetool.Analyser;
import com.calvitra.vtapi.config.Constants;
import com.calvitra.vtapi.types.exceptions.InterruptLongJobException;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.usermodel.CharacterRun;
import org.apache.poi.hwpf.usermodel.Range;

@Slf4j
public class DOCUtils {

    private static DOCUtils instance = null;

    private DOCUtils() {
        // Intentionally Blank
    }

    public static synchronized DOCUtils getInstance() {
        if (instance == null) {
            instance = new DOCUtils();
        }
        return instance;
    }

    public void scanDocument(Analyser analyser, byte[] data) throws IOException, InterruptLongJobException {

        HWPFDocument document = new HWPFDocument(new ByteArrayInputStream(data));
        Range range = document.getRange();

        DOCParagraphContext context = new DOCParagraphContext();

        // Paragraph numbers passed to the analyser are 1-based positions counted whenever getText
        // returns, including blank and skipped paragraphs: a third paragraph is numbered 3 even if
        // the second was empty.
        long paraCount = 0;

        for (int i = 0; i < range.numParagraphs(); i++) {
            try {
                // One context object is reused, so both flags must be cleared before each
                // paragraph, or a single hidden run would suppress every later paragraph.
                context.setSkipParagraph(false);

                context.setParagraphHidden(false);

                String alternative = getText(context, range, i);
                paraCount += 1;

                if (!context.isSkipParagraph()) {

                    String paragraph = range.getParagraph(i).text();

                    // The run-built text replaces POI's paragraph text when it differs, ignoring
                    // case, and is not blank, so runs marked deleted drop out.
                    if ((!paragraph.equalsIgnoreCase(alternative)) && (!alternative.trim().equalsIgnoreCase(""))) {
                        paragraph = alternative; // Use the two-step paragraph text instead
                    }

                    // trim leaves U+00A0 in place, so a paragraph made only of non-breaking spaces
                    // passes the first test and is rejected by the second.
                    if ((!paragraph.trim().equals(""))
                            && (!paragraph.replace(Character.toString('\u00A0'), "").equals(""))) {
                        if (!context.isParagraphHidden()) {
                            // Sanitise text
                            paragraph = stripWordBinaryStuff(paragraph);
                            analyser.prepareText(paragraph, paraCount);
                        }
                    }
                }

            } catch (Exception exception) {
                // Any Exception from one paragraph is logged at trace level and the loop moves on
                // to the next.
                log.trace("Ignoring POI Paragraph exception: paragraph {}", i);
            }
        }
    }

    private String getText(DOCParagraphContext context, Range range, int i) {

        StringBuilder sb = new StringBuilder();

        for (int j = 0; j < range.getParagraph(i).numCharacterRuns(); j++) {

            CharacterRun run = range.getParagraph(i).getCharacterRun(j);

            // One hidden run marks the whole paragraph hidden, though the remaining runs are still
            // collected.
            if (run.isFldVanished() || run.isVanished()) {
                context.setParagraphHidden(true);

            } else if (run.isObj() || run.isOle2()) {
                context.setSkipParagraph(true);

            } else {

                if (!run.isMarkedDeleted()) {
                    sb.append(run.text());
                }
            }
        }

        return sb.toString();
    }

    private String stripWordBinaryStuff(String paragraph) {

        if (paragraph == null) {
            return null;
        }

        // Control characters are removed first and the result is trimmed before the Constants
        // patterns delete their matches in turn.
        paragraph = Constants.CONTROL_CHARACTERS_PATTERN.matcher(paragraph).replaceAll("").trim();

        paragraph = Constants.REF_PATTERN.matcher(paragraph).replaceAll("");
        paragraph = Constants.LINK_PATTERN.matcher(paragraph).replaceAll("");
        paragraph = Constants.PAGE_PATTERN.matcher(paragraph).replaceAll("");
        paragraph = Constants.TOC_PATTERN.matcher(paragraph).replaceAll("");

        return paragraph;
    }
}
