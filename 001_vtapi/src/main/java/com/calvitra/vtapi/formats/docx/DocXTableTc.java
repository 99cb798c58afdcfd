/*
 * Holds one table cell's merge values, row index and collected word elements, with Lombok
 * generating the accessors.
 */
package com.calvitra.vtapi.formats.docx;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DocXTableTc {

    private String vMerge;
    private Integer hMerge;
    private Integer rowIndex;
    private List<DocXWordElement> elements;

    public DocXTableTc() {
        this.elements = new LinkedList<>();
    }

    public DocXTableTc(Integer rowIdex) {
        this.rowIndex = rowIdex;
        this.elements = new LinkedList<>();
    }

    public void addElement(final DocXWordElement element) {
        // Null elements are rejected here with NullPointerException; both constructors start with
        // an empty list so that adding works at once.
        Objects.requireNonNull(element);
        this.elements.add(element);
    }
}
