/*
 * Holds the mutable state of one scan while the analyser fills it. Each paragraph's findings
 * gather in the finding lists, setParagraphData moves them onto the paragraph, and
 * clearParagraphData starts new lists for the next one. After all paragraphs,
 * processDictionaryHits filters and tallies watchwords against the detected language, and
 * fixParagraphsForWriter nulls empty lists before output. The next* methods hand out running
 * indexes.
 */
package com.calvitra.vtapi.analysis.languagetool;

import com.calvitra.vtapi.types.dto.Adverb;
import com.calvitra.vtapi.types.dto.DictionaryHit;
import com.calvitra.vtapi.types.dto.GrammarIssue;
import com.calvitra.vtapi.types.dto.HiddenVerb;
import com.calvitra.vtapi.types.dto.LongWord;
import com.calvitra.vtapi.types.dto.Paragraph;
import com.calvitra.vtapi.types.dto.Passive;
import com.calvitra.vtapi.types.dto.Sentence;
import com.calvitra.vtapi.types.dto.WatchWordResult;
import com.calvitra.vtapi.types.dto.WriterSettings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The result of one scan: its paragraphs, the findings of the paragraph being checked, the
 * watchword hits and any error. Call reset before a scan starts.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Analysis {

  /**
   * reset never touches this field, yet setParagraphData reads its sentence limits, so it must be
   * set before that call.
   */
  private WriterSettings writerSettings;
  private List<WhiteListListener> whiteListListeners;
  AnalysisListener analysisListener;

  private List<Paragraph> paragraphs;
  private String languageDetected;
  private String errorCode;
  private String errorMessage;

  /**
   * The next* methods pre-increment these counters, so after reset the first index handed out is
   * 1, then 2, and so on.
   */
  private long paragraphIndex;
  private long paragraphCounter;
  private long wordXParagraphIndex;

  /**
   * Document elements already handled in this scan.
   */
  private HashSet<Object> elements;

  // findings of the paragraph being checked
  private List<Sentence> sentences;
  private List<Passive> passives;
  private List<Adverb> adverbs;
  private List<HiddenVerb> hiddenVerbs;
  private List<GrammarIssue> grammarIssues;
  private List<LongWord> longWords;

  /**
   * Watchword results by language, then by pattern.
   */
  private Map<String, Map<String, WatchWordResult>> watchWordEntries;
  private int watchWordCount;

  /**
   * Every collection is replaced rather than cleared, so lists handed out during an earlier scan
   * stay intact. writerSettings survives the reset; the listeners do not.
   */
  public Analysis reset() {
    paragraphs = new ArrayList<>();
    languageDetected = null;
    errorCode = null;
    errorMessage = null;
    paragraphIndex = 0;
    paragraphCounter = 0;
    wordXParagraphIndex = 0;
    elements = new HashSet<>();
    whiteListListeners = new ArrayList<>();
    analysisListener = null;
    watchWordEntries = new LinkedHashMap<>();
    watchWordCount = 0;
    clearParagraphData();
    return this;
  }

  public Long nextParagraphIndex() {
    return ++paragraphIndex;
  }

  public Long nextParagraphCounter() {
    return ++paragraphCounter;
  }

  public Long nextWordXParagraphIndex() {
    return ++wordXParagraphIndex;
  }

  public Paragraph addParagraph(Paragraph paragraph) {
    paragraphs.add(paragraph);
    return paragraph;
  }

  public Sentence addSentence(Sentence sentence) {
    sentences.add(sentence);
    return sentence;
  }

  public Passive addPassive(Passive passive) {
    passives.add(passive);
    return passive;
  }

  public Adverb addAverb(Adverb adverb) {
    adverbs.add(adverb);
    return adverb;
  }

  public HiddenVerb addHiddenVerb(HiddenVerb hiddenVerb) {
    hiddenVerbs.add(hiddenVerb);
    return hiddenVerb;
  }

  public GrammarIssue addGrammarIssue(GrammarIssue grammarIssue) {
    grammarIssues.add(grammarIssue);
    return grammarIssue;
  }

  public void clearParagraphData() {
    // New lists are made rather than cleared because setParagraphData gives these very lists to
    // the paragraph, and clearing them would empty that paragraph's findings. Call this before the
    // next paragraph's findings are added, or they land in the previous paragraph's lists.
    sentences = new ArrayList<>();
    passives = new ArrayList<>();
    adverbs = new ArrayList<>();
    hiddenVerbs = new ArrayList<>();
    grammarIssues = new ArrayList<>();
    longWords = new ArrayList<>();
  }

  /**
   * Stores the findings of the paragraph just checked on it. Sentences are banded as in
   * LanguageStats: long from the long word count up to the very long one, very long from there.
   */
  public void setParagraphData(Paragraph paragraph) {
    // With limits 20 and 30, a 25-word sentence is long, a 30-word one is very long, and a 19-word
    // one goes in neither list.
    int longCount = writerSettings.getLongSentenceWordCount();
    int veryLongCount = writerSettings.getVeryLongSentenceWordCount();
    paragraph.setLongSentences(sentences.stream()
        .filter(s -> s.getWordCount() >= longCount && s.getWordCount() < veryLongCount)
        .collect(Collectors.toList()));
    paragraph.setVeryLongSentences(sentences.stream()
        .filter(s -> s.getWordCount() >= veryLongCount)
        .collect(Collectors.toList()));
    // The paragraph gets these lists themselves, not copies.
    paragraph.setPassives(passives);
    paragraph.setAdverbs(adverbs);
    paragraph.setHiddenVerbs(hiddenVerbs);
    paragraph.setGrammarIssues(grammarIssues);
    paragraph.setLongWords(longWords);
  }

  /**
   * Overwrites any earlier hits on the paragraph; no filtering happens until processDictionaryHits
   * runs.
   */
  public void addWatchWords(Paragraph paragraph, List<DictionaryHit> hits) {
    paragraph.setWatchwords(hits);
  }

  /**
   * Keeps the watchword hits of every language ("ALL") and of the detected one, and counts them by
   * language and pattern.
   */
  public void processDictionaryHits() {
    // languageDetected must be set first. While it is null, only hits with no language or "ALL"
    // pass the filter.
    for (Paragraph paragraph : paragraphs) {
      if (paragraph.getWatchwords() == null) {
        continue;
      }
      // With "DE" detected, of hits in null, "ALL", "EN" and "DE", all are kept but the "EN" one.
      List<DictionaryHit> hits = paragraph.getWatchwords().stream()
          .filter(hit -> hit.getLanguage() == null || "ALL".equals(hit.getLanguage())
              || hit.getLanguage().equals(languageDetected))
          .collect(Collectors.toList());
      for (DictionaryHit hit : hits) {
        // A null language becomes the key "null". The first hit of a pattern supplies its
        // description, group and suggestions; later hits of that pattern only raise the occurrence
        // count.
        WatchWordResult result = watchWordEntries
            .computeIfAbsent(String.valueOf(hit.getLanguage()), language -> new LinkedHashMap<>())
            .computeIfAbsent(hit.getPattern(), pattern -> WatchWordResult.builder()
                .pattern(hit.getPattern())
                .description(hit.getDescription())
                .language(hit.getLanguage())
                .group(hit.getGroup())
                .suggestions(hit.getSuggestions())
                .occurrences(0)
                .build());
        result.setOccurrences(result.getOccurrences() + 1);
        // Counts accumulate across calls, so running this twice over the same paragraphs counts
        // every kept hit again.
        watchWordCount++;
      }
      // A paragraph whose hits are all filtered out ends with no watchwords rather than an empty
      // list.
      paragraph.setWatchwords(hits.isEmpty() ? null : hits);
    }
  }

  /**
   * Empty finding lists become null, so the JSON writer leaves them out of each paragraph.
   */
  public void fixParagraphsForWriter() {
    for (Paragraph paragraph : paragraphs) {
      paragraph.setLongSentences(nullIfEmpty(paragraph.getLongSentences()));
      paragraph.setVeryLongSentences(nullIfEmpty(paragraph.getVeryLongSentences()));
      paragraph.setNounInstances(nullIfEmpty(paragraph.getNounInstances()));
      paragraph.setPassives(nullIfEmpty(paragraph.getPassives()));
      paragraph.setHiddenVerbs(nullIfEmpty(paragraph.getHiddenVerbs()));
      paragraph.setAdverbs(nullIfEmpty(paragraph.getAdverbs()));
      paragraph.setWatchwords(nullIfEmpty(paragraph.getWatchwords()));
      paragraph.setGrammarIssues(nullIfEmpty(paragraph.getGrammarIssues()));
      paragraph.setLongWords(nullIfEmpty(paragraph.getLongWords()));
    }
  }

  /**
   * Null stays null, and a non-empty list comes back as the same object.
   */
  private static <T> List<T> nullIfEmpty(List<T> list) {
    return list == null || list.isEmpty() ? null : list;
  }
}
