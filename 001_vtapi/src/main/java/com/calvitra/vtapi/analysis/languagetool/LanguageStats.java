package com.calvitra.vtapi.analysis.languagetool;

import com.calvitra.vtapi.config.Constants;
import com.calvitra.vtapi.types.dto.SentenceStats;
import com.calvitra.vtapi.types.dto.WriterSettings;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

/**
 * Readability information and a collection of the sentences stats.
 */
@Slf4j
@Data
public class LanguageStats {

  /**
   * Defaults only. The settings constructor always replaces both thresholds.
   */
  private int longSentenceThreshold = 20;
  private int veryLongSentenceThreshold = Constants.VERY_LONG_SENTENCE_WORD_COUNT;

  // sentence stats
  private int sentenceCount;
  private int wordCount;
  private int longSentenceCount;
  private int veryLongSentenceCount;
  private int passiveSentenceCount;
  private int syllableCount;
  private int noWhiteListSyllableCount;
  private int lixLongWordCount;

  /**
   * Constructor setting min and max sentence length word count rules.
   *
   * @param settings Settings for the writer.
   */
  public LanguageStats(WriterSettings settings) {
    longSentenceThreshold = settings.getLongSentenceWordCount();
    veryLongSentenceThreshold = settings.getVeryLongSentenceWordCount();

    // Zeroes the counters only. The thresholds from settings are kept.
    reset();
  }

  /**
   * Reset the state.
   */
  public void reset() {
    sentenceCount = 0;
    wordCount = 0;
    longSentenceCount = 0;
    veryLongSentenceCount = 0;
    passiveSentenceCount = 0;
    syllableCount = 0;
    noWhiteListSyllableCount = 0;
    lixLongWordCount = 0;
  }

  /**
   * Add a sentenced to the stats off of the sentence.
   *
   * @param sentence the sentence descriptor to add those values to stats.
   */
  public void addSentence(SentenceDescriptor sentence) {
    addSentence(sentence.getWordCount(),
                sentence.getSyllableCount(),
                sentence.isPassive(),
                sentence.getNoWhiteListSyllableCount(),
                sentence.getLixLongWordCount());
  }

  /**
   * Add a sentenced to the stats.
   *
   * @param sentenceLength              Length of the sentence in words.
   * @param syllableCount               Number of syllables in the sentence.
   * @param isPassive                   Was there a passive tense identified in this sentence.
   * @param noWhiteListSyllableCount    Number of syllables in this sentence that were not for white listed words.
   * @param lixLongWordCountForSentence Long word count for this sentence.
   */
  public void addSentence(int sentenceLength, int syllableCount, boolean isPassive, int noWhiteListSyllableCount,
                          int lixLongWordCountForSentence) {
    wordCount += sentenceLength;
    this.syllableCount += syllableCount;
    this.noWhiteListSyllableCount += noWhiteListSyllableCount;
    this.lixLongWordCount += lixLongWordCountForSentence;
    sentenceCount++;

    // The bands do not overlap. With thresholds 20 and 30, a 25-word sentence counts as long only
    // and a 30-word one as very long only. If the very-long threshold is not above the long one,
    // the long count never rises.
    if (sentenceLength >= longSentenceThreshold && sentenceLength < veryLongSentenceThreshold) {
      longSentenceCount++;
    }

    if (sentenceLength >= veryLongSentenceThreshold) {
      veryLongSentenceCount++;
    }

    if (isPassive) {
      passiveSentenceCount++;
    }
  }

  /**
   * Get the calculated average sentence length.
   *
   * @return The word count of an average sentence length
   */
  public int getAvgSentenceLength() {
    // Integer division truncates, so 45 words over 2 sentences gives 22.
    return sentenceCount > 0 ? wordCount / sentenceCount : 0;
  }

  /**
   * Get the calculated Flesch Reading Ease Score.
   *
   * @return The Flesch Reading Ease Score (0-100).
   */
  public int getFleschReadingLevel() {
    if (wordCount <= 0) {
      return 0;
    }

    // wordCount / sentenceCount is integer division done before widening to float, so the average
    // is truncated (45/2 gives 22.0).
    float avgSentenceLength = sentenceCount > 0 ? wordCount / sentenceCount : 0;
    float avgSyllableCount = (float) syllableCount / (float) wordCount;
    // For 100 words, 5 sentences and 150 syllables: 206.835 - 20.3 - 126.9 = 59.635. The int cast
    // truncates this to 59, and the result is then clamped to 0..100.
    int fleschReadingLevel = (int) (206.835 - (1.015 * avgSentenceLength) - (84.6 * avgSyllableCount));
    fleschReadingLevel = fleschReadingLevel < 0 ? 0 : fleschReadingLevel;
    fleschReadingLevel = fleschReadingLevel > 100 ? 100 : fleschReadingLevel;

    return fleschReadingLevel;
  }

  /**
   * Get the calculated LIX Readability Score.
   *
   * @return The LIX Reading Ease score (0-100)
   */
  public int getLixReadabilityScore() {
    // No word-count guard here. With zero words, 0 / 0.0 is NaN and Math.round maps NaN to 0, so
    // an empty text scores 0. For 100 words, 5 sentences and 30 long words: 30 + 20 = 50.
    double percenLongWords = (lixLongWordCount / (double) wordCount) * 100;
    int avgSentenceLength = wordCount > 0 && sentenceCount > 0 ? wordCount / sentenceCount : 0;
    int lix = (int) Math.round(percenLongWords + avgSentenceLength);
    // Both terms are non-negative, so only the upper bound needs capping.
    return Math.min(lix, 100);
  }

  // Algorithm for Non-white-listed words
  /**
   * Get the calculated Flesch Reading Ease Score without white listed words.
   *
   * @return The Flesch Reading Ease Score (0-100).
   */
  public int getNoWhiteListFleschReadingLevel() {
    if (wordCount <= 0) {
      return 0;
    }

    float avgSentenceLength = sentenceCount > 0 ? wordCount / sentenceCount : 0;
    // Same as getFleschReadingLevel, but only non-white-listed syllables are counted. They are
    // still divided by the total word count.
    float avgSyllableCount = (float) noWhiteListSyllableCount / (float) wordCount;
    int fleschReadingLevel = (int) (206.835 - (1.015 * avgSentenceLength) - (84.6 * avgSyllableCount));
    fleschReadingLevel = fleschReadingLevel < 0 ? 0 : fleschReadingLevel;
    fleschReadingLevel = fleschReadingLevel > 100 ? 100 : fleschReadingLevel;

    return fleschReadingLevel;
  }

  /**
   * Get the calculated Flesch-Kincaid Grade Level.
   *
   * @return The Flesch-Kincaid Grade Level (at least 1)
   */
  public double getFleschKincaidGradeLevel() {
    if (wordCount <= 0) {
      return 0.0;
    }

    int avgSentenceLength = sentenceCount > 0 ? wordCount / sentenceCount : 0;
    float avgSyllableCount = (float) syllableCount / (float) wordCount;
    // For 100 words, 5 sentences and 150 syllables: 7.8 + 17.7 - 15.59 = 9.91. The floor of 1
    // applies only to non-empty text; empty text returns 0.0.
    float gradeLevel = (float) ((0.39 * avgSentenceLength) + (11.8 * avgSyllableCount) - 15.59);
    gradeLevel = gradeLevel < 1 ? 1 : gradeLevel;

    return gradeLevel;
  }

  /**
   * Get the calculated LIX Grade Level.
   *
   * @return The LIX Grade Level (4-28)
   */
  public float getLixGradeLevel(int lixscore) {
    // Each 1.5-point band above 34 adds 0.5 grade. A score of 35 gives 5, 36 or 37 give 5.5, and
    // 38 gives 6. The score 99 falls in (98.5, 100] and gives 26.5, so the loop's limit of 27 is
    // never reached for scores below 100.
    if (lixscore <= 34) {
      return (float) 4.0;
    }

    if (lixscore < 100) {
      boolean graded = false;
      float lowVal = 34;
      float highVal = (float) 35.5;
      float gradeLevel = 5;

      while (graded != true && gradeLevel < 27) {
        if (lowVal < lixscore && lixscore <= highVal) {
          graded = true;
        } else {
          lowVal = highVal;
          highVal = (float) (highVal + 1.5);
          gradeLevel = (float) (gradeLevel + 0.5);
        }
      }
      return gradeLevel;
    }
    return 28;
  }


  // Algorithm for Non-white-listed words

  /**
   * Get the calculated Flesch-Kincaid Grade Level without white listed words.
   *
   * @return The Flesch-Kincaid Grade Level (at least 1)
   */
  public double getNoWhiteListFleschKincaidGradeLevel() {
    if (wordCount <= 0) {
      return 0.0;
    }

    int avgSentenceLength = sentenceCount > 0 ? wordCount / sentenceCount : 0;
    float avgSyllableCount = (float) noWhiteListSyllableCount / (float) wordCount;
    float gradeLevel = (float) ((0.39 * avgSentenceLength) + (11.8 * avgSyllableCount) - 15.59);
    gradeLevel = gradeLevel < 1 ? 1 : gradeLevel;

    return gradeLevel;
  }

  /**
   * Collect this to a model object for serialization.
   *
   * @return a model version of the inner state
   */
  public SentenceStats toSentenceStats() {
    return SentenceStats.builder()
                        .avgSentenceLength(getAvgSentenceLength())
                        .sentenceCount(sentenceCount)
                        .fleschKincaidGradeLevel(getFleschKincaidGradeLevel())
                        .fleschReadingLevel(getFleschReadingLevel())
                        .longSentenceCount(getLongSentenceCount())
                        .veryLongSentenceCount(getVeryLongSentenceCount())
                        .passiveSentenceCount(getPassiveSentenceCount())
                        .wordCount(getWordCount())
                        .lixReadabilityScore(getLixReadabilityScore())
                        .lixGradeLevel(getLixGradeLevel(getLixReadabilityScore()))
                        .build();
  }

  /**
   * Collect this to a model object for serialization without White List.
   * @return a model version of the inner state
   */
  public SentenceStats toSentenceStatsWithoutWhiteList() {
    // Only the two Flesch values use the non-white-listed syllables. Counts, average length and
    // LIX match toSentenceStats.
    return SentenceStats.builder()
                        .avgSentenceLength(getAvgSentenceLength())
                        .sentenceCount(sentenceCount)
                        .fleschKincaidGradeLevel(getNoWhiteListFleschKincaidGradeLevel())
                        .fleschReadingLevel(getNoWhiteListFleschReadingLevel())
                        .longSentenceCount(getLongSentenceCount())
                        .veryLongSentenceCount(getVeryLongSentenceCount())
                        .passiveSentenceCount(getPassiveSentenceCount())
                        .wordCount(getWordCount())
                        .lixReadabilityScore(getLixReadabilityScore())
                        .lixGradeLevel(getLixGradeLevel(getLixReadabilityScore()))
                        .build();
  }
}
