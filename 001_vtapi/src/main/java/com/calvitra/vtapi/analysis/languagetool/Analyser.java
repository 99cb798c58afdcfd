/*
 * Checks a document's paragraphs with LanguageTool and records sentences, passives, adverbs,
 * hidden verbs, grammar issues and watch-word hits in an Analysis. setup must run first, since it
 * builds the Analysis, white list and watch-word searcher from WriterSettings. prepareText then
 * preprocesses and registers each paragraph, and complete detects the language, builds a
 * LanguageTool and configures its rules in layers. complete then checks every paragraph. For each
 * sentence-end token in allSentences, which addAnalyzedSentences fills with sentence start
 * offsets, the check's rule matches become Analysis entries. The LanguageTool receives this
 * Analyser when it is built.
 */
package com.calvitra.vtapi.analysis.languagetool;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.vtapi.analysis.languagetool.rules.PunctuationMarkAtParagraphEnd;
import com.calvitra.vtapi.analysis.languagetool.srx.SRXSentenceTokenizer;
import com.calvitra.vtapi.config.Constants;
import com.calvitra.vtapi.types.analysis.AdverbChecker;
import com.calvitra.vtapi.types.analysis.DocumentLanguageDetector;
import com.calvitra.vtapi.types.dto.Adverb;
import com.calvitra.vtapi.types.dto.DictionaryHit;
import com.calvitra.vtapi.types.dto.GrammarIssue;
import com.calvitra.vtapi.types.dto.HiddenVerb;
import com.calvitra.vtapi.types.dto.Paragraph;
import com.calvitra.vtapi.types.dto.Passive;
import com.calvitra.vtapi.types.dto.Sentence;
import com.calvitra.vtapi.types.dto.WriterSettings;
import com.calvitra.vtapi.types.exceptions.InterruptLongJobException;
import com.calvitra.vtapi.utils.CommonUtils;
import com.calvitra.vtapi.utils.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.languagetool.AnalyzedSentence;
import org.languagetool.AnalyzedToken;
import org.languagetool.AnalyzedTokenReadings;
import org.languagetool.Language;
import org.languagetool.ResourceBundleTools;
import org.languagetool.language.AmericanEnglish;
import org.languagetool.language.French;
import org.languagetool.rules.CategoryId;
import org.languagetool.rules.Rule;
import org.languagetool.rules.RuleMatch;
import org.languagetool.rules.en.EnglishUnpairedQuotesRule;
import org.languagetool.rules.spelling.SpellingCheckRule;
import org.springframework.core.env.Environment;

@Slf4j
public class Analyser {

  @JsonIgnore
  @Getter
  private final LinkedHashMap<Integer, AnalyzedSentence> allSentences = new LinkedHashMap<>();

  @JsonIgnore
  @Getter
  private final ObjectMapper objectMapper;

  /**
   * Per-instance cache of Language objects by detected code; read and written only inside the
   * synchronized getCachedOrCreateLanguage.
   */
  private final Map<String, Language> languages = new HashMap<>();
  @Getter
  private Analysis analysis;
  @Getter
  private List<WhiteListEntry> whiteListEntries;
  @Getter
  private WriterSettings writerSettings;
  @JsonIgnore
  @Getter
  private LanguageTool langTool = null;
  @Getter
  private WatchWordSearcher searchHelper;

  @Getter
  private Environment environment;

  public Analyser() {
    objectMapper = CommonUtils.getInstance().getObjectMapper();
  }

  /**
   * Code "FR" yields French; every other code, including "EN", yields AmericanEnglish. The SRX
   * sentence tokenizer is attached once, when the code is first cached.
   */
  private synchronized Language getCachedOrCreateLanguage(String code) {
    Language language = languages.get(code);
    if (language == null) {
      if (code.equals("FR")) {
        language = French.getInstance();
      } else {
        language = AmericanEnglish.getInstance();
      }
      language.setSentenceTokenizer(
          new SRXSentenceTokenizer(language,
              Analyser.class.getResourceAsStream(CommonUtils.getInstance().getInternalRulePath() + "/vt-segment.srx"),
              CommonUtils.getInstance().getSrxPath()));
      languages.put(code, language);
    }
    return language;
  }

  /**
   * Needs setup first, or analysis is null. The order matters: the language must be known before
   * rules are chosen, and rules must be set before paragraphs are checked. environment is stored
   * first because later steps and addAnalyzedSentences read it.
   */
  public void complete(Environment environment, String rulesConfig, String extension, String source)
      throws IOException, InterruptLongJobException {
    this.environment = environment;
    handleLanguage();
    handleRules(rulesConfig, extension, source);
    handleFinalAnalysis();
  }

  private void handleLanguage() {
    // Detect the overall language and use that
    analysis.setLanguageDetected(DocumentLanguageDetector.getInstance().detectLanguage(analysis.getParagraphs()));
    Language language = getCachedOrCreateLanguage(analysis.getLanguageDetected());
    langTool = new LanguageTool(language, this);
  }

  /**
   * Rules are set in layers, each step able to override earlier ones: built-ins, two added rules,
   * language XML rules, the custom rule directory, disabled spelling rules, and disabled rules and
   * categories from Constants. Format or web exceptions follow, and the rules config comes last.
   */
  private void handleRules(String rulesConfig, String extension, String source) throws IOException {
    log.trace("Spelling rules:");
    for (SpellingCheckRule e : langTool.getAllSpellingCheckRules()) {
      log.trace("- {}", e);
    }
    // Ensure that we are loading the correct rules for the detected language
    if (!analysis.getLanguageDetected().equals("EN")) {
      // Not English: disable all the built-in rules
      langTool.disableAllRules();
    }
    // These two rules are added and enabled for every detected language.
    langTool.addAndEnableRule(new EnglishUnpairedQuotesRule(
        ResourceBundleTools.getMessageBundle(langTool.getLanguage()),
        langTool.getLanguage()));
    langTool.addAndEnableRule(new PunctuationMarkAtParagraphEnd(
        ResourceBundleTools.getMessageBundle(langTool.getLanguage()),
        langTool.getLanguage(),
        true));

    // Ensure that the language specific XML rules are included
    for (String r : Constants.LANGUAGE_RULES.getOrDefault(analysis.getLanguageDetected(), new ArrayList<>())) {
      langTool.loadXMLRules(
          Analyser.class.getResourceAsStream(
              String.format("%s/rules/%s/%s",
                  CommonUtils.getInstance().getInternalRulePath(),
                  analysis.getLanguageDetected().toLowerCase(),
                  r)));
    }
    // Load our own rules and disable the built-in spelling checks
    langTool.loadRulesFromCustomDir(CommonUtils.getInstance().getRulesPath());
    // The spelling rule list is collected only after all loading above, so spelling rules from the
    // custom directory are disabled too.
    langTool.disableRules(
        langTool.getAllSpellingCheckRules()
            .stream()
            .map(SpellingCheckRule::getId)
            .collect(Collectors.toList()));

    langTool.disableRules(Constants.getInstance().getDisabledRules());
    disableCategories();

    // A missing property counts as false. Source "Document" gets exceptions for its extension; any
    // other source, including null, gets WEB_DISABLED_RULES.
    if (Boolean.TRUE.equals(environment.getProperty("vtapi.scanning.enable-format-exceptions", Boolean.class))) {
      if ("Document".equals(source)) {
        determineRulesForFormat(extension);
      } else {
        langTool.disableRules(Constants.WEB_DISABLED_RULES);
      }
    }

    // Use the given rules config - or read it from the file named in the environment
    if (rulesConfig == null) {
      String filename = environment.getProperty("vtapi.languagetool.rules-config");
      if (filename != null) {
        rulesConfig = TextUtils.getInstance().readString(filename);
      }
    }

    if (rulesConfig != null) {
      log.trace("Using the final rules config: {}", rulesConfig);
      handleRulesConfig(rulesConfig);
    }
    logCategoriesAndRules();

  }

  /**
   * Applied after all other rule steps, so its lines have the final say.
   */
  private void handleRulesConfig(String rulesConfig) {
    Scanner scanner = new Scanner(rulesConfig);
    while (scanner.hasNextLine()) {
      // * "--" followed by a category name - disables the entire category of rules
      // * "-" followed by a rule name - disables the specific rule
      // * "++" followed by a category name - enables the entire category of rules
      // * "+" followed by a rule name - enables the specific rule
      // * blank line is ignored
      // * "#" followed by a comment is ignored

      String line = scanner.nextLine();
      // The two-character prefixes are tested first so "--X" disables category X instead of rule
      // "-X". The rest of the line is used untrimmed: "- X" names rule " X".
      if (line.startsWith("--")) {
        langTool.disableCategory(new CategoryId(line.substring(2)));
      } else if (line.startsWith("++")) {
        langTool.enableRuleCategory(new CategoryId(line.substring(2)));
      } else if (line.startsWith("-")) {
        langTool.disableRule(line.substring(1));
      } else if (line.startsWith("+")) {
        langTool.enableRule(line.substring(1));
      }
      // Unknown lines are simply ignored
    }
    scanner.close();
  }

  /**
   * For each paragraph, the per-paragraph data is cleared, the text is checked, and sentences are
   * built from allSentences. The listener hears about the paragraph only after its sentences are
   * added, and the paragraph data is stored last.
   */
  private void handleFinalAnalysis() throws IOException, InterruptLongJobException {
    for (Paragraph paragraph : analysis.getParagraphs()) {
      analysis.clearParagraphData();
      List<RuleMatch> matches = langTool.check(paragraph.getText());
      for (Map.Entry<Integer, AnalyzedSentence> entry : allSentences.entrySet()) {
        AnalyzedSentence as = entry.getValue();
        for (AnalyzedTokenReadings t : as.getTokens()) {
          // Each token marked as a sentence end yields one addSentence call with the sentence's
          // start offset.
          if (t.isSentenceEnd()) {
            addSentence(paragraph.getText(), entry.getKey(), as, t, matches);
          }
        }
      }
      if (analysis.analysisListener != null) {
        analysis.analysisListener.newParagraph(paragraph);
      }
      analysis.setParagraphData(paragraph);
    }
  }

  /**
   * Logs only when the matching environment property is true.
   */
  private void logCategoriesAndRules() {
    if (Boolean.TRUE.equals(environment.getProperty("vtapi.languagetool.show-categories", Boolean.class))) {
      log.info("LanguageTool Enabled Categories:");
      for (CategoryId category : langTool.getCategories().keySet()) {
        log.info("{}", category);
      }
    }
    if (Boolean.TRUE.equals(environment.getProperty("vtapi.languagetool.show-rules", Boolean.class))) {
      log.info("LanguageTool Enabled Rules:");
      for (Rule rule : langTool.getAllActiveRules()) {
        log.info("{}", rule);
      }
      log.info("LanguageTool Disabled Rules:");
      for (String rule : langTool.getDisabledRules()) {
        log.info("{}", rule);
      }
    }
  }

  private void disableCategories() {
    for (String catId : Constants.getInstance().getDisabledCategories()) {
      langTool.disableCategory(new CategoryId(catId));
    }
  }

  /**
   * The key is the file extension passed to complete. With no entry for it, nothing is disabled.
   */
  public void determineRulesForFormat(String format) {
    List<String> formatExceptions = Constants.getInstance().getFormatDisabledRules().get(format);
    if (formatExceptions != null) {
      langTool.disableRules(formatExceptions);
    }
  }

  /**
   * Starts a new Analysis on each call. searchHelper is assigned only when a watchword list is
   * present, and prepareText skips the search while it is null.
   */
  public void setup(WriterSettings writerSettings) {
    this.writerSettings = writerSettings;
    whiteListEntries =
        WhiteListHelper.getInstance().getWhiteListAsPhraseWordList(writerSettings.getReadabilityWhiteList());
    analysis = Analysis.builder()
        .writerSettings(writerSettings)
        .whiteListListeners(new ArrayList<>())
        .build()
        .reset();
    if (writerSettings.getWatchwordList() != null) {
      searchHelper = new WatchWordSearcher(writerSettings.getWatchwordList().getEntries());
    }
  }

  /**
   * Rule ID prefixes are tested in this order. Any other match becomes a grammar issue only for
   * text detected as "EN"; for other languages it is dropped. Match positions are offsets into
   * finalText.
   */
  protected void processMatch(SentenceDescriptor sentenceDescriptor, String finalText, RuleMatch match) {
    String rule = match.getRule().getId();
    String matchText = finalText.substring(match.getFromPos(), match.getToPos());
    if (rule.startsWith("VT_PASSIVE_VOICE")) {
      addPassive(match, matchText);
      sentenceDescriptor.setPassive(true);
    } else if (rule.startsWith("VT_ADVERB")) {
      addAdverb(finalText, match, matchText);
    } else if (rule.startsWith("VT_HIDDEN_VERB")) {
      addHiddenVerb(match, finalText);
    } else if (analysis.getLanguageDetected().equals("EN")) {
      addGrammar(match, matchText);
    }
  }

  public String prepareText(String text) throws IOException {
    return prepareText(text, -1L);
  }

  /**
   * An index of -1 means "take the next index from the Analysis"; a null index throws on unboxing.
   * The counter passed as -1 is replaced at once by the next counter. The preprocessed text is
   * returned so the caller works on the same text that was stored and searched.
   */
  public String prepareText(String text, Long paragraphIndex) throws IOException {
    if (paragraphIndex == -1) {
      paragraphIndex = analysis.nextParagraphIndex();
    }
    String processedText = TextUtils.getInstance().preProcessText(text, false);
    Paragraph paragraph = addParagraph(paragraphIndex, -1L, processedText);
    paragraph.setParagraphCounter(analysis.nextParagraphCounter());
    if (searchHelper != null) {
      List<DictionaryHit> dictHits = searchHelper.searchParagraph(processedText);
      if (!dictHits.isEmpty()) {
        analysis.addWatchWords(paragraph, dictHits);
      }
    }
    return processedText;
  }

  protected String extractGrammarRuleIdentifier(RuleMatch match, String matchText) {
    String hint = match.getMessage();
    String ruleId = match.getRule().getId();
    // When the hint carries suggestions, include the matched text in the rule ID
    if (hint.contains("<suggestion>")) {
      ruleId = Constants.RULE_PATTERN.matcher(ruleId.concat("-" + matchText).toLowerCase()).replaceAll("-");
    }
    return ruleId;
  }

  protected GrammarIssue addGrammar(RuleMatch match, String matchText) {
    return analysis.addGrammarIssue(GrammarIssue.builder()
        .start(match.getFromPos())
        .end(match.getToPos())
        .description(match.getMessage())
        .categoryId(match.getRule().getCategory().getId().toString())
        .ruleId(extractGrammarRuleIdentifier(match, matchText))
        .ruleName(match.getRule().getDescription())
        .build());
  }

  protected HiddenVerb addHiddenVerb(RuleMatch match, String finalText) {
    return analysis.addHiddenVerb(HiddenVerb.builder()
        .start(match.getFromPos())
        .end(match.getToPos())
        .noun(match.getMessage())
        .text(finalText.substring(match.getFromPos(), match.getToPos()))
        .build());
  }

  /**
   * Returns null and records nothing when AdverbChecker rejects the matched text.
   */
  protected Adverb addAdverb(String finalText, RuleMatch match, String matchText) {
    if (AdverbChecker.getInstance().isAdverb(matchText)) {
      return analysis.addAverb(Adverb.builder()
          .start(match.getFromPos())
          .end(match.getToPos())
          .text(finalText.substring(match.getFromPos(), match.getToPos()))
          .build());
    }
    return null;
  }

  protected Passive addPassive(RuleMatch match, String matchText) {
    return analysis.addPassive(Passive.builder()
        .start(match.getFromPos())
        .end(match.getToPos())
        .verb(match.getMessage().replaceAll("<.?suggestion>", ""))
        .passivePiece(matchText)
        .build());
  }

  /**
   * The id is set to the paragraph index, so the two are equal for each paragraph added here.
   */
  public Paragraph addParagraph(Long paragraphIndex, Long paragraphCounter, String text) {
    return analysis.addParagraph(Paragraph.builder()
        .id(paragraphIndex) // Just reuse these values
        .paragraphIndex(paragraphIndex)
        .paragraphCounter(paragraphCounter)
        .text(text)
        .isReadable(true) // Default value
        .build());
  }

  /**
   * Replaces all earlier entries. For sentences "Hi. " (4 chars) and "Bye.", the keys are 0 and 4.
   * Reads environment, so it needs complete to have set it.
   */
  public void addAnalyzedSentences(List<AnalyzedSentence> sentences) {
    allSentences.clear();
    int nextPosition = 0;
    for (AnalyzedSentence s : sentences) {
      allSentences.put(nextPosition, s);
      nextPosition += s.getText().length();
    }
    if (Boolean.TRUE.equals(environment.getProperty("vtapi.languagetool.show-token-readings", Boolean.class))) {
      log.info("------------------------\n------------------------\nSentence: {}", sentences);
      log.info("Sentence token readings:");
      for (Map.Entry<Integer, AnalyzedSentence> entry : allSentences.entrySet()) {
        log.info("  Analysed Sentence: {}", entry.getValue());
        if (entry.getValue().getTokens() != null) {
          for (AnalyzedTokenReadings readings : entry.getValue().getTokens()) {
            for (AnalyzedToken tr : readings.getReadings()) {
              log.info("    Tokens: {}", tr);
            }
          }
        }
      }
    }
  }

  public void addSentence(String processedText, int paragraphPosition,
                          AnalyzedSentence as, AnalyzedTokenReadings t, List<RuleMatch> matches) {
    // The end offset is the sentence start plus the token's end position, so the token position is
    // taken as relative to its sentence.
    String sentence = processedText.substring(paragraphPosition, paragraphPosition + t.getEndPos());
    // Here we also filter out non-sentence text
    if (Constants.SENTENCE_TEXT_PATTERN.matcher(sentence).find() && sentence.length() > 1) {
      SentenceDescriptor sentenceDescriptor = new SentenceDescriptor(sentence, paragraphPosition,
          paragraphPosition + t.getEndPos(), whiteListEntries,
          analysis.getWhiteListListeners(), analysis.getLanguageDetected());
      matches.stream()
          .filter(m -> m.getSentence() == as)
          .forEach(match -> processMatch(sentenceDescriptor, processedText, match));
      addSentence(sentenceDescriptor);
    }
  }

  /**
   * The listener sees the descriptor before its long words and the Sentence record are added to
   * the Analysis.
   */
  public Sentence addSentence(SentenceDescriptor sentenceDescriptor) {
    AnalysisListener analysisListener = analysis.getAnalysisListener();
    if (analysisListener != null) {
      analysisListener.newSentence(sentenceDescriptor);
    }
    analysis.getLongWords().addAll(sentenceDescriptor.getLongWords());
    return analysis.addSentence(Sentence.builder()
        .start(sentenceDescriptor.getStart())
        .end(sentenceDescriptor.getEnd())
        .wordCount(sentenceDescriptor.getWordCount())
        .build());
  }
}
