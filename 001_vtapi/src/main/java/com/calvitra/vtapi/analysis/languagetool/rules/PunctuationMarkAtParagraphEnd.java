/*
 * Passes its constructor arguments straight to LanguageTool's rule and changes only getId. Matches
 * and rule settings therefore carry the API's constant instead of the library's id.
 */
package com.calvitra.vtapi.analysis.languagetool.rules;

import com.calvitra.vtapi.config.Constants;

import java.util.ResourceBundle;

import org.languagetool.Language;

/**
 * LanguageTool's rule for a missing punctuation mark at the end of a paragraph, under the API's
 * own id so that it can be switched off per format.
 */
public class PunctuationMarkAtParagraphEnd extends org.languagetool.rules.PunctuationMarkAtParagraphEnd {

  public PunctuationMarkAtParagraphEnd(ResourceBundle messages, Language language, boolean defaultActive) {
    super(messages, language, defaultActive);
  }

  @Override
  public String getId() {
    return Constants.RULE_PUNCTUATION_MARK_AT_PARAGRAPH_END;
  }
}
