/*
 * Extracted table whose cells are kept in insertion order in a deque. addCell appends at the end
 * and rejects null with a NullPointerException.
 */
package com.calvitra.vtapi.formats.docx;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DocXWordTable extends DocXWordElement {
    private Deque<DocXTableTc> cells = new ArrayDeque<>();

    public DocXWordTable(Long index) {
        super(index);
    }

    public void addCell(DocXTableTc cell) {
        Objects.requireNonNull(cell);
        this.cells.addLast(cell);
    }
}
