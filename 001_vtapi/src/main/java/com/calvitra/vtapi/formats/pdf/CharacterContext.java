/*
 * Mutable holder of four article-division indexes, with Lombok generating the accessors.
 */
package com.calvitra.vtapi.formats.pdf;

import lombok.Data;

@Data
public class CharacterContext {

    /**
     * Each index starts at -1, which means no index has been recorded yet.
     */
    private int foundArticleDivisionIndex = -1;
    private int notFoundButFirstLeftAndAboveArticleDivisionIndex = -1;
    private int notFoundButFirstLeftArticleDivisionIndex = -1;
    private int notFoundButFirstAboveArticleDivisionIndex = -1;
}
