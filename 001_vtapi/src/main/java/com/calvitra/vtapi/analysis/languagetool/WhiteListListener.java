/*
 * Counts how often each whitelisted phrase, by its original text, is reported, keeping a running
 * total equal to the sum of those counts. toWhiteList packs them into a WhiteList together with
 * the statistics LanguageStats computes without the whitelist.
 */
package com.calvitra.vtapi.analysis.languagetool;

import com.calvitra.vtapi.types.dto.WhiteList;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

public class WhiteListListener {

    private final Map<String, Integer> whitelistStats = new HashMap<>();
    @Getter
    private int totalOccurrences = 0;

    public WhiteListListener() {
    }

    public void addWhitelistedTerm(String term) {
        if (!this.whitelistStats.containsKey(term)) {
            this.whitelistStats.put(term, 1);
        } else {
            this.whitelistStats.put(term, this.whitelistStats.get(term) + 1);
        }
        this.totalOccurrences++;
    }

    public WhiteList toWhiteList(LanguageStats languageStats) {
        return WhiteList.builder().totalOccurrences(this.totalOccurrences).wordsFound((HashMap)this.whitelistStats).statsWithoutWhiteList(languageStats.toSentenceStatsWithoutWhiteList()).build();
    }
}
