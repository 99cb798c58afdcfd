/*
 * Finds dictionary terms in a paragraph using one compiled regex per distinct term. The
 * constructor groups entries by term, lowercased unless the entry is case sensitive, and compiles
 * each term once into a bounded pattern that keys a shared list of its entries. searchParagraph
 * runs the case-insensitive patterns over the lowercased paragraph and the case-sensitive ones
 * over the original text. It emits one hit per match and language, and returns all hits ordered by
 * start offset.
 */
package com.calvitra.vtapi.analysis.languagetool;

import com.calvitra.vtapi.config.Constants;
import com.calvitra.vtapi.types.analysis.TimeoutRegexCharSequence;
import com.calvitra.vtapi.types.dto.DictionaryHit;
import com.calvitra.vtapi.utils.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class WatchWordSearcher {

    /**
     * Patterns for case-insensitive terms, matched against lowercased text; each list holds every
     * entry with that lowercased term.
     */
    @Getter
    private final Map<Pattern, List<DictionaryEntry>> combinedDictMap = new HashMap<>();

    @Getter
    private final Map<Pattern, List<DictionaryEntry>> combinedCaseSensitiveDictMap = new HashMap<>();
      
    public WatchWordSearcher(List<DictionaryEntry> dict) {
        

        Map<String, List<DictionaryEntry>> dictMap = new HashMap<>();
        Map<String, List<DictionaryEntry>> caseSensitiveDictMap = new HashMap<>();


        dict.stream().forEach(dictEntry -> {

            try {
                // Lowercasing here makes entries that differ only in case share one pattern and
                // one entry list.
                String canonicalTerm = Boolean.TRUE.equals(dictEntry.getCaseSensitive()) ? dictEntry.getPattern() : dictEntry.getPattern().toLowerCase();

                if (Boolean.TRUE.equals(dictEntry.getCaseSensitive())) {
                    if (!caseSensitiveDictMap.containsKey(canonicalTerm)) {
                        List<DictionaryEntry> entries = new ArrayList<>();
                        caseSensitiveDictMap.put(canonicalTerm, entries);
                        // The same list object is stored in both maps, so entries added later for
                        // this term also appear under the pattern.
                        combinedCaseSensitiveDictMap.put(Pattern.compile(createPatternString(canonicalTerm)), entries);
                    }
                    caseSensitiveDictMap.get(canonicalTerm).add(dictEntry);
                } else {
                    if (!dictMap.containsKey(canonicalTerm)) {
                        List<DictionaryEntry> entries = new ArrayList<>();
                        dictMap.put(canonicalTerm, entries);
                        combinedDictMap.put(Pattern.compile(createPatternString(canonicalTerm)), entries);
                    }
                    dictMap.get(canonicalTerm).add(dictEntry);
                }
            } catch (Exception exception) {
                // An entry whose pattern cannot be built is skipped; the rest of the dictionary
                // still loads.
                log.trace("Ignoring watchword pattern {} ", dictEntry);
            }

        });

    }

    private String createPatternString(String term) throws IOException {
        // The term is preprocessed before quoting, so the pattern matches its preprocessed form.
        term = TextUtils.getInstance().preProcessText(term, false);
        log.trace("creating pattern for " + term);

        // Quoting makes the term match literally, whatever regex characters it holds.
        String patternString = "(" +  Pattern.quote(term) + ")";
        // For terms matching CREATE_PATTERN_1, digits, dots and hyphens act as boundaries instead
        // of \b: the match may not follow one, and may be followed only by a dot then a space, as
        // at a sentence end, or by none of them.
        if (Constants.CREATE_PATTERN_1.matcher(term).matches()) {

            /* should match:
             * A123
             * A12-1
             *
             * should not match
             *
             * -123
             * 123
             * 123.
             * AAA.
             * AAA-
             */


            patternString = "(?<![\\d\\.-])" + patternString + "((?=\\. )|(?![\\d\\.-]))";


        } else {
            if (!Constants.CREATE_PATTERN_2.matcher(term).matches()) {
                //if all the term is not characters, then this is a regex or a part of an email address or a URL don't add a word break (\b) at the beginning
                patternString = "\\b" + patternString;
            }

            // Terms matching CREATE_PATTERN_3 end without a trailing boundary; all other terms get
            // \b at the end.
            if (Constants.CREATE_PATTERN_3.matcher(term).matches()) {
                //if all the term is *characters, then this is a filename don't add a word break (\b) at the end
                patternString = patternString + "";
            } else {
                // we want to make sure we add word breaks at the beginning and end of the search match.
                patternString = patternString + "\\b";
            }
        }

        return patternString;
    }

    /**
     * Collects the group of every entry under pattern p whose language equals that of de; a null
     * language matches only other null languages.
     */
    public List<String> extractGroupsForLang(Map<Pattern, List<DictionaryEntry>> dicts, Pattern p, DictionaryEntry de) {
      ArrayList<String> groups = new ArrayList<>();
      dicts.get(p).forEach(group -> {
        if ((group.getLanguage() == null && de.getLanguage() == null) || (group.getLanguage() != null && group.getLanguage().equals(de.getLanguage()))) {
          groups.add(group.getGroup());
        }
      });
      return groups;
    }

    /**
     * Search the specified text for search terms. For each search term found, add a search result
     * which will be returned by this method.
     * @param paragraph text to search
     * @return list of search results for the specified text
     */
    public List<DictionaryHit> searchParagraph(String paragraph) {

        ArrayList<DictionaryHit> results = new ArrayList<>();
        // Case-insensitive hits are found first; the sort below is stable, so hits at the same
        // start keep this order.
        searchDictMap(combinedDictMap, false, paragraph.toLowerCase(), results);
        searchDictMap(combinedCaseSensitiveDictMap, true, paragraph, results);

        ArrayList<DictionaryHit> sortedResults = new ArrayList<>(results);
        // Hits from both dictionaries are merged and ordered by start offset only; overlapping
        // hits are all kept.
        sortedResults.sort(Comparator.comparingInt(DictionaryHit::getStart));

        return sortedResults;

    }

    private void searchDictMap(Map<Pattern, List<DictionaryEntry>> map, boolean caseSensitive, String text, ArrayList<DictionaryHit> results) {

        map.keySet().forEach(p -> {
            try {
                // The text is wrapped in TimeoutRegexCharSequence with 1000, the text and the
                // pattern; any exception raised while matching is caught below.
                Matcher matcher = p.matcher(new TimeoutRegexCharSequence(text, 1000, text, p.pattern()));
                while (matcher.find()) {

                    ArrayList<Object> usedLanguages = new ArrayList<>();
                    // One hit per distinct language: with entries [en g1, en g2, fr g3], a match
                    // yields an en hit with groups [g1, g2] and the first en entry's pattern,
                    // description and suggestions, then a fr hit with [g3].
                    map.get(p).forEach(de -> {
                       if(! usedLanguages.contains(de.getLanguage())) {
                           usedLanguages.add(de.getLanguage());
                           results.add(DictionaryHit.builder().start(matcher.start()).end(matcher.end())
                                   .group(extractGroupsForLang(map, p, de))
                                   .pattern(de.getPattern())
                                   .description(de.getDescription()).caseSensitive(caseSensitive).language(de.getLanguage())
                                   .suggestions(de.getSuggestions()).build());
                       }
                    });

                }
            } catch (Exception exception) {
                // A failing pattern is logged and skipped; hits it found before failing stay in
                // results, and the other patterns still run.
                log.warn("problem executing regex for paragraph '" + text + "' with search string pattern '" + p.toString() + "' using dictionary with case sensitivity = {}: ", caseSensitive ,exception);
            }

        });

    }
}
