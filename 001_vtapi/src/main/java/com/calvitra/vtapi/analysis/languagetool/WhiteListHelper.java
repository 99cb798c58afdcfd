/*
 * Turns raw whitelist strings into WhiteListEntry objects through a lazily created, synchronized
 * singleton.
 */
package com.calvitra.vtapi.analysis.languagetool;

import com.calvitra.vtapi.config.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class WhiteListHelper {

    private static WhiteListHelper instance = null;

    private WhiteListHelper() {
    }

    public static synchronized WhiteListHelper getInstance() {
        if (instance == null) {
            instance = new WhiteListHelper();
        }
        return instance;
    }


    /**
     * Splits each lowercased phrase the way SentenceDescriptor.getWords splits sentences, so its
     * terms compare directly with lowercased sentence words; a null list gives an empty list.
     */
    public List<WhiteListEntry> getWhiteListAsPhraseWordList(List<String> whitelist) {

        List<WhiteListEntry> phraseList = new ArrayList<>();

        if (whitelist != null) {

            phraseList = new ArrayList<>(whitelist.size());

            for (String phrase : whitelist) {

                phraseList.add(new WhiteListEntry(Arrays.stream(Constants.WORD_BREAK_PATTERN.split(phrase.toLowerCase())).map(w -> Constants.WORD_TOKEN_CLEANSE_PATTERN.matcher(w.trim()).replaceAll("")).filter(w -> w.length() > 0).collect(Collectors.toList()), phrase));
            }

            // Longest phrases first, so the first match SentenceDescriptor finds is the longest;
            // equal lengths keep input order.
            phraseList.sort((l1, l2) -> (l2.getWhitelistPhrase().size() - l1.getWhitelistPhrase().size()));

        }

        return phraseList;
    }


}
