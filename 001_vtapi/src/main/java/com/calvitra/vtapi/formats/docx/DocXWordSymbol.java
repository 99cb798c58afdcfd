/*
 * Holds one mutable string, the rendered list label, with Lombok generating its getter and setter.
 */
package com.calvitra.vtapi.formats.docx;

import lombok.Getter;
import lombok.Setter;

/**
 * The number or bullet text that Word's list numbering gives a paragraph.
 */
@Getter
@Setter
public class DocXWordSymbol {
    private String numString;

    public DocXWordSymbol(String numString) {
        this.numString = numString;
    }
}
