package com.calvitra.vtapi.analysis.languagetool;

import com.calvitra.vtapi.types.exceptions.LanguageToolException;
import com.calvitra.vtapi.utils.CommonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.languagetool.AnalyzedSentence;
import org.languagetool.JLanguageTool;
import org.languagetool.Language;
import org.languagetool.rules.Rule;
import org.languagetool.rules.patterns.AbstractPatternRule;
import org.languagetool.rules.patterns.PatternRuleLoader;
import org.languagetool.rules.patterns.PatternToken;

/**
 * Extension of LanguageTool with custom functionality.
 */
@Slf4j
public class LanguageTool extends JLanguageTool {

  /**
   * When null, analyzed sentences are not forwarded anywhere.
   */
  Analyser analyser = null;

  public LanguageTool(Language language) {
    super(language);
    setCleanOverlappingMatches(true);
    // Runs on every construction. If the directory is missing or fails to load, the language-model
    // rules stay inactive and the failure is logged only at trace.
    initNGrams(CommonUtils.getInstance().getNgramsPath());
  }

  public LanguageTool(Language language, Analyser analyser) {
    this(language);
    this.analyser = analyser;
  }

  /**
   * Store the TextSentences analyzed for further inspection.
   * @param sentences The List of sentences
   * @return A List of the same sentences analyzed.
   * @throws IOException from parent method
   */
  @Override
  protected List<AnalyzedSentence> analyzeSentences(List<String> sentences) throws IOException {
    List<AnalyzedSentence> as = super.analyzeSentences(sentences);
    if (analyser != null) {
      // The analyser receives the same list that is returned to the caller.
      analyser.addAnalyzedSentences(as);
    }
    return as;
  }

  /**
   * Check to see if this rule validates on add.
   * @param rule The rule to be added
   */
  @Override
  public void addRule(Rule rule) {
    // The rule is registered before it is checked, so a rule that fails the check stays added and
    // the failure is only logged.
    super.addRule(rule);
    if (rule instanceof AbstractPatternRule) {
      try {
        checkValidTokens((AbstractPatternRule) rule);
      } catch (LanguageToolException exception) {
        log.warn("Problem adding rule {}", rule, exception);
      }
    }
  }

  /**
   * Check for unsupported rules that may cause problems processing in VT.
   * @param rule The rule to be checked.
   * @throws LanguageToolException Unsupported rule exception.
   */
  public void checkValidTokens(AbstractPatternRule rule) throws LanguageToolException {
    List<PatternToken> patternTokens = rule.getPatternTokens();
    // optional last token not supported
    if (!patternTokens.isEmpty()) {
      // A minimum occurrence of 0 makes the final token optional, which is rejected. A rule with
      // no tokens passes.
      int minOcc = patternTokens.get(patternTokens.size() - 1).getMinOccurrence();
      if (minOcc == 0) {
        throw new LanguageToolException("Invalid token in Rule '"
                + rule.getId() + "' - Optional final token is not supported.");
      }
    }
  }

  /**
   * Init NGrams w/ directory if they exist.
   */
  protected void initNGrams(String folder) {
    File ngramsDir = new File(folder);
    if (ngramsDir.exists() && ngramsDir.isDirectory()) {
      try {
        activateLanguageModelRules(ngramsDir);
      } catch (IOException e) {
        log.trace(String.format("Unable to load ngram data from %s", folder));
      }
    }
  }

  /**
   * Load rules from a custom installed file/directory.
   * @param customRulesPath Path to custom rules XML.
   */
  public void loadRulesFromCustomDir(String customRulesPath) {
    File customRuleFile = new File(customRulesPath);
    // A path that does not exist is skipped without any log entry.
    if (customRuleFile.exists()) {
      try (InputStream in = new FileInputStream(customRuleFile)) {
        loadXMLRules(in);
      } catch (IOException e) {
        log.trace(String.format("Unable to load custom rules from %s", customRuleFile));
      }
    }
  }

  /**
   * Load XML Rules from a stream.
   * @param stream The InputStream of XML containing rules to load.
   * @return The updated LanguageTool with added rules.
   * @throws IOException if problems loading the stream of data.
   */
  public LanguageTool loadXMLRules(InputStream stream) throws IOException {
    // The stream is read fully but is not closed here; closing it is the caller's job.
    loadXMLRules(IOUtils.toString(stream, StandardCharsets.UTF_8));
    return this;
  }

  /**
   * Overload to load rules.
   * @param xml The XML string of the stream containing rules to load.
   * @return The updated LanguageTool with added rules.
   * @throws IOException if problems loading the stream of data.
   */
  public LanguageTool loadXMLRules(String xml) throws IOException {
    PatternRuleLoader externalRuleLoader = new PatternRuleLoader();

    try (InputStream in = IOUtils.toInputStream(xml, StandardCharsets.UTF_8)) {
      List<AbstractPatternRule> customRules = externalRuleLoader.getRules(in, "", getLanguage());
      customRules.stream().forEach(r -> {
        // addRule runs the token check. Each rule is then enabled explicitly.
        addRule(r);
        enableRule(r.getId());
      });
    }
    return this;
  }

  /**
   * Add and auto-enable a rule to LanguageTool.
   * @param rule The rule to add and enable.
   */
  public void addAndEnableRule(Rule rule) {
    addRule(rule);
    enableRule(rule.getId());
  }

  /**
   * Disable all rules configured in LanguageTool.
   */
  public void disableAllRules() {
    // Only rules registered at this moment are disabled.
    getAllRules().forEach(r -> disableRule(r.getId()));
  }
}
