/*
 * Loads sentence-segmentation rules from an SRX stream and splits text into segments with them.
 * Callers build an SrxDocument once with createSrxDocument and pass it to tokenize together with a
 * language code and the text. The single shared instance holds no state, so all calls depend only
 * on their arguments.
 */
package com.calvitra.vtapi.analysis.languagetool.srx;

import com.calvitra.vtapi.types.exceptions.LanguageToolException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.loomchild.segment.srx.SrxDocument;
import net.loomchild.segment.srx.SrxTextIterator;
import net.loomchild.segment.srx.io.Srx2SaxParser;

final class SRXTools {
    private static SRXTools instance = null;

    private SRXTools() {}

    /**
     * Lazy creation is synchronized so concurrent first callers still share one instance; the
     * private constructor makes this the only way to get one.
     */
    public static synchronized SRXTools getInstance() {
        if(instance == null)
            instance = new SRXTools();

        return instance;
    }

    public SrxDocument createSrxDocument(InputStream inputStream) throws LanguageToolException {
        // The stream is decoded as UTF-8, and try-with-resources closes the reader and so the
        // caller's stream, even when parsing fails.
        try (BufferedReader srxReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            Map<String, Object> parserParameters = new HashMap<>();
            // Asks the SRX parser to validate the rules document while it parses it.
            parserParameters.put("validate", true);

            Srx2SaxParser srxParser = new Srx2SaxParser(parserParameters);
            return srxParser.parse(srxReader);
        } catch (IOException e) {
            throw new LanguageToolException("Could not load SRX rules");
        }
    }

    /**
     * Builds a new list each call, holding the segments in the order the iterator yields them.
     */
    public List<String> tokenize(SrxDocument srxDocument, String code, String text) {
        List<String> segments = new ArrayList<>();

        SrxTextIterator textIterator = new SrxTextIterator(srxDocument, code, text);
        while(textIterator.hasNext())
            segments.add(textIterator.next());

        return segments;
    }
}
