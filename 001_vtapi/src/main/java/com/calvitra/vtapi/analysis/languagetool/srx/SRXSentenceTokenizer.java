/*
 * Parses an SRX rule document once in the constructor and reuses it for every tokenize call
 * through SRXTools. The rule set is picked from the language's short code and the current
 * line-break mode.
 */
package com.calvitra.vtapi.analysis.languagetool.srx;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import lombok.SneakyThrows;

import net.loomchild.segment.srx.SrxDocument;

import org.languagetool.Language;
import org.languagetool.tokenizers.SentenceTokenizer;

/**
 * Splits text into sentences with SRX rules: the custom SRX file when it exists, otherwise the
 * bundled rules.
 */
public class SRXSentenceTokenizer implements SentenceTokenizer {

    private final SrxDocument srxDocument;
    private final String languageCode;
    private boolean singleLineBreaksMarksParagraph = false;

    @SneakyThrows
    public SRXSentenceTokenizer(Language language, InputStream srxStream, String customSrxPath) {
        languageCode = language.getShortCode();
        // A custom path that is missing or is not a regular file is ignored without notice, and
        // the given stream is used.
        if (customSrxPath != null && Files.isRegularFile(Paths.get(customSrxPath))) {
            srxStream = new FileInputStream(customSrxPath);
        }
        // When the custom file is used, the stream passed in is never read.
        srxDocument = SRXTools.getInstance().createSrxDocument(srxStream);
    }

    /**
     * The SRX language code is the language's short code, followed by "_one" when a single line
     * break ends a paragraph and "_two" when it takes two.
     */
    @Override
    public List<String> tokenize(String text) {
        // For a language whose short code is "en", the default mode asks for the rule set
        // "en_two".
        return SRXTools.getInstance().tokenize(srxDocument,
                languageCode + (singleLineBreaksMarksParagraph ? "_one" : "_two"), text);
    }

    @Override
    public void setSingleLineBreaksMarksParagraph(boolean singleLineBreaksMarksParagraph) {
        this.singleLineBreaksMarksParagraph = singleLineBreaksMarksParagraph;
    }

    @Override
    public boolean singleLineBreaksMarksPara() {
        return singleLineBreaksMarksParagraph;
    }
}
