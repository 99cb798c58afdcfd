/*
 * Breaks one sentence into words and tallies its word count, syllables, long words and whitelisted
 * phrases for readability statistics. The constructor does all the work in one pass: it tokenises
 * the text with numbers removed, walks the words, and asks getMatchingWhitelistEntry for a phrase
 * starting at each word. It then either folds the whole phrase in at one syllable per word or
 * counts the word normally through handleLongWord. Each matching whitelist phrase is reported to
 * every listener as it is found.
 */
package com.calvitra.vtapi.analysis.languagetool;

import com.calvitra.nlp.syllables.SyllableCounterFactory;
import com.calvitra.vtapi.config.Constants;
import com.calvitra.vtapi.types.dto.LongWord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Data;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

@Data
@Slf4j
@ToString
public class SentenceDescriptor {


    private int wordCount = 0;
    private int syllableCount = 0;

    /**
     * Syllable total as if no whitelist applied: whitelisted words add their real syllables here
     * but only one each to syllableCount.
     */
    private int noWhiteListSyllableCount = 0;

    private boolean isPassive = false;
    private String text;
    private int start = -11;
    private int end = -1;
    private int lixLongWordCount = 0;
    private List<LongWord> longWords = new ArrayList<>();

    public SentenceDescriptor () {

    }

    public SentenceDescriptor (String text, int start, int end, List<WhiteListEntry> whitelistEntries, List<WhiteListListener> listeners, String languageDetected) {
        // Numbers are stripped before splitting, so digits never become words, but word positions
        // are still searched in the original text.
        String[] words = getWords(Constants.NUMBER_PATTERN.matcher(text).replaceAll(""));

        this.text = text;
        this.wordCount = words.length;

        for (int w = 0, position = 0; w < words.length; ) {

            String word = words[w].toLowerCase();
            // Searching from the previous position finds this occurrence rather than an earlier
            // identical word; the result is an offset inside the sentence, which adding start
            // turns into an absolute offset for long words.
            position = text.indexOf(words[w], position);
            boolean isUrl = Constants.URL_PATTERN.matcher(word).matches();

            int wordSyllableCount = SyllableCounterFactory.getSyllableCounterByLanguage(languageDetected).countSyllables(word);
            if (!isUrl) {
                noWhiteListSyllableCount += wordSyllableCount;
            
                // is this phrase in the whitelist
                WhiteListEntry matchingPhrase = getMatchingWhitelistEntry(words, whitelistEntries, w);

                if (matchingPhrase != null) {
                    // Each whitelisted word counts as one syllable: a two-word phrase adds 2 to
                    // syllableCount however many syllables its words really have.
                    syllableCount += matchingPhrase.getWhitelistPhrase().size();
                    // The phrase's other words keep their real syllables in the total without the
                    // white list, as its first word did above.
                    for (int p = w + 1; p < w + matchingPhrase.getWhitelistPhrase().size(); p++) {
                        noWhiteListSyllableCount += SyllableCounterFactory.getSyllableCounterByLanguage(languageDetected).countSyllables(words[p].toLowerCase());
                    }
                    handleWhiteListPhrase(listeners, matchingPhrase);
                    // Skips past the whole phrase, so its words are neither rechecked nor counted
                    // as long words or lix long words.
                    w += matchingPhrase.getWhitelistPhrase().size();
                }
                else {
                    syllableCount += wordSyllableCount;
                    handleLongWord(languageDetected, word,  wordSyllableCount, start + position);
                    w++;
                    // Counted by character length for every language, unlike handleLongWord, which
                    // uses syllables for EN.
                    if (word.length() > Constants.LONG_WORD_LENGTH) {
                        lixLongWordCount++;
                    }
                }

            } else {

                WhiteListEntry matchingPhrase = getMatchingWhitelistEntry(words, whitelistEntries, w);

                if (matchingPhrase != null) {
                    handleWhiteListPhrase(listeners, matchingPhrase);
                }
                // A URL counts as one syllable in both totals and is never a long word, though a
                // whitelist phrase starting at it is still reported.
                this.syllableCount += 1;
                this.noWhiteListSyllableCount += 1;
                w++;
            }

            position += word.length();
        }

        this.start = start;
        this.end = end;
    }

    public String[] getWords(String text) {
      return Arrays.stream(Constants.WORD_BREAK_PATTERN.split(text))
              .map(w -> Constants.WORD_TOKEN_CLEANSE_PATTERN.matcher(w.trim()).replaceAll(""))
              .filter(w -> w.length() > 0).toList().toArray(new String[0]);
    }

    public void addLongWord(String word, int position) {
        longWords.add(LongWord.builder().text(word).start(position).end(position + word.length()).build());
    }

    /**
     * Returns the first entry whose non-empty phrase matches the words starting at index w, or
     * null; with the list sorted longest first, as WhiteListHelper sorts it, that is the longest
     * matching phrase.
     */
    private WhiteListEntry getMatchingWhitelistEntry(String[] words, List<WhiteListEntry> whitelist, int w) {
        WhiteListEntry matchingPhrase = null;

        for (WhiteListEntry entry: whitelist) {
            List<String> phrase = entry.getWhitelistPhrase();

            boolean match = getMatchWhitelistPhrase(words, phrase, w);
            // make sure we didn't just scan the rest of the white list without
            // finding a match
            if (match && !phrase.isEmpty()) {
                matchingPhrase = entry;
                break; // break out of loop if found
            }
        }

        return matchingPhrase;

    }

    /**
     * Compares phrase terms in order with consecutive words from w, lowercasing each word. If the
     * words end before the phrase does, the result is false: with words [a, b] and phrase [a, b,
     * c], t=1 matches the last word and match becomes 2 == 3, false. An empty phrase leaves match
     * true, which the caller filters out.
     */
    private boolean getMatchWhitelistPhrase(String[] words, List<String> phrase, int w) {

        boolean match = true;
        for (int t = 0; t < phrase.size() && match; t++) {

            String term = phrase.get(t);

            if (term.equals(words[w].toLowerCase())) {
                // move to the next word unless this was the last term or the words ran out
                if (t + 1 < phrase.size() && w + 1  < words.length) {
                    w++;
                } else {
                    match = t + 1 == phrase.size();
                }
            } else {
                match = false;
            }
        }

        return  match;

    }

    /**
     * Reports the phrase's original text rather than its normalised words; a null listener list is
     * ignored.
     */
    public void handleWhiteListPhrase(List<WhiteListListener> listeners, WhiteListEntry phrase) {
        if(listeners != null) {
            listeners.forEach( whiteListListener ->
                    whiteListListener.addWhitelistedTerm(phrase.getUnNormalisedPhrased())
            );
        }
    }

    /**
     * EN words are long above three syllables; other languages use character length over
     * Constants.LONG_WORD_LENGTH. The position is the absolute offset computed by the constructor.
     */
    public void handleLongWord(String languageDetected, String word, int syllableCount, int position) {
      if (languageDetected.equals("EN")) {
        if (syllableCount > 3) {
          addLongWord(word, position);
        }
      }
      else {
        if (word.length() > Constants.LONG_WORD_LENGTH) {
          addLongWord(word, position);
        }
      }
    }

}
