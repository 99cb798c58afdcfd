/*
 * Extracted paragraph with its text, heading text and level, hidden flag and list number; its
 * index starts at -1 until set.
 */
package com.calvitra.vtapi.formats.docx;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DocXWordParagraph extends DocXWordElement {
    private String paragraph;
    private int headingLevel;
    private String heading;
    private boolean hidden;
    private boolean hasFollowOnParagraphs;
    private DocXWordNumber number;

    public DocXWordParagraph() {
        super(-1L);
    }
}
