/*
 * Holds a whitelist phrase as its lowercased, cleansed words, used for word-by-word matching,
 * together with the original text that listeners count.
 */
package com.calvitra.vtapi.analysis.languagetool;

import java.util.List;

import lombok.Data;

@Data
public class WhiteListEntry {

    private List<String> whitelistPhrase;
    private String unNormalisedPhrased;

    public WhiteListEntry(List<String> whitelistPhrase, String unNormalisedPhrase) {
        this.whitelistPhrase = whitelistPhrase;
        this.unNormalisedPhrased = unNormalisedPhrase;
    }

    @Override
    public String toString() {
        return String.format("<WhiteListEntry %s %s>", unNormalisedPhrased, whitelistPhrase);
    }

}
