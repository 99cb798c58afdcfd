/*
 * A base class for receiving sentence and paragraph events from Analyser. Each sentence is passed
 * to every LanguageStats registered by name, while subclasses define newParagraph, whose
 * InterruptLongJobException propagates out of Analyser.complete.
 */
package com.calvitra.vtapi.analysis.languagetool;

import com.calvitra.vtapi.types.dto.Paragraph;
import com.calvitra.vtapi.types.exceptions.InterruptLongJobException;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class AnalysisListener {
  @Getter
  private Map<String, LanguageStats> statsMap;

  protected AnalysisListener() {
    reset();
  }

  /**
   * Drops all registered stats. Registering the same name twice keeps only the latest one.
   */
  public void reset() {
    statsMap = new HashMap<>();
  }

  public void registerStats(String name, LanguageStats stats) {
    this.statsMap.put(name, stats);
  }

  public LanguageStats getStats(String name) {
    return statsMap.get(name);
  }

  public void newSentence(SentenceDescriptor sentence) {
    statsMap.values().stream().forEach((stats) -> {
      stats.addSentence(sentence);
    });
  }

  public abstract void newParagraph(Paragraph paragraph) throws InterruptLongJobException;

}
