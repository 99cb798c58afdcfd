/*
 * Bundles the Analyser, UrlService and DocumentService that an analysis step needs into one
 * Context subtype; Lombok generates accessors, a builder and both constructors.
 */
package com.calvitra.vtapi.analysis.languagetool;

import com.calvitra.vtapi.scanning.docs.DocumentService;
import com.calvitra.vtapi.scanning.url.UrlService;
import com.calvitra.vtapi.types.analysis.Context;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class LanguageToolContext extends Context {

    private Analyser analyser;
    private UrlService urlService;
    private DocumentService documentService;

}
