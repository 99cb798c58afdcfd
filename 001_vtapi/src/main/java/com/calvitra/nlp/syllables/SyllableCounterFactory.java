/*
 * Builds both counters once, when the class loads, and returns the shared instances rather than a
 * fresh counter per call.
 */
package com.calvitra.nlp.syllables;

import com.calvitra.vtapi.config.Constants;

import java.util.regex.Pattern;

/**
 * Gives the syllable counter of a language: English corrects its vowel groups, any other
 * language counts the vowel groups alone.
 */
public class SyllableCounterFactory {

    private static final SyllableCounter ENGLISH = new SyllableCounter(
            Constants.getInstance().getSubtractSyllables(), Constants.getInstance().getAddSyllables());

    private static final SyllableCounter VOWEL_GROUPS = new SyllableCounter(new Pattern[0], new Pattern[0]);

    private SyllableCounterFactory() {
    }

    public static SyllableCounter getSyllableCounterByLanguage(String code) {
        // Only the exact code "EN" picks English; "en" or null fall back to plain vowel groups.
        return "EN".equals(code) ? ENGLISH : VOWEL_GROUPS;
    }
}
