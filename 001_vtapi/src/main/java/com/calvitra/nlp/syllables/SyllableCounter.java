/*
 * Estimates a word's syllables by counting the non-empty pieces its stem splits into, then
 * corrects that count with two pattern lists given at construction. Empty lists leave the raw
 * count alone.
 */
package com.calvitra.nlp.syllables;

import com.calvitra.vtapi.config.Constants;

import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Counts the syllables of a word by its vowel groups. For English the groups are corrected by the
 * patterns of the syllables that the groups overcount or miss.
 */
public class SyllableCounter {

    private final Pattern[] subtractSyllables;
    private final Pattern[] addSyllables;

    SyllableCounter(Pattern[] subtractSyllables, Pattern[] addSyllables) {
        this.subtractSyllables = subtractSyllables;
        this.addSyllables = addSyllables;
    }

    /**
     * A word has at least one syllable. For example "table" has 2: one vowel group "a" once the
     * final "e" is dropped, plus one for the ending "bl".
     */
    public int countSyllables(String word) {
        // Lowercases the word and strips apostrophes before any matching, so case and contractions
        // never change the result.
        String stem = Constants.EMBEDDED_APOSTROPHES_PATTERN.matcher(word.toLowerCase().replace("'", "")).replaceAll("");
        int count = (int) Arrays.stream(Constants.VOWEL_GROUPS_PATTERN.split(stem)).filter(group -> !group.isEmpty()).count();
        for (Pattern pattern : subtractSyllables) {
            // Each pattern moves the count by at most one, however often it matches, because find
            // is checked once.
            if (pattern.matcher(stem).find()) {
                count--;
            }
        }
        for (Pattern pattern : addSyllables) {
            if (pattern.matcher(stem).find()) {
                count++;
            }
        }
        // Corrections can push the count to zero or below, for example 1 minus 2 gives -1, and
        // those cases return 1.
        return Math.max(count, 1);
    }
}
