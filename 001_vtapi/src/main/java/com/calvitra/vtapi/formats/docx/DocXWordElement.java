/*
 * Base for extracted elements, holding the index passed to the analyser with paragraph text.
 */
package com.calvitra.vtapi.formats.docx;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DocXWordElement {
    private Long index;

    public DocXWordElement(Long index) {
        this.index = index;
    }
}
