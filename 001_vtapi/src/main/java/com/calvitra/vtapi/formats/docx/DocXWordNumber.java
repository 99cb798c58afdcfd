/*
 * List numbering of a paragraph: the list level from ilvl and the rendered number string, wrapped
 * as a symbol.
 */
package com.calvitra.vtapi.formats.docx;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DocXWordNumber {
    private int ilvl;
    private DocXWordSymbol symbol;

    public DocXWordNumber(int ilvl, DocXWordSymbol symbol) {
        this.ilvl = ilvl;
        this.symbol = symbol;
    }
}
