/*
 * Detects a document's language with the optimaize detector, loaded with all its built-in profiles
 * and kept as one lazily created shared instance. Paragraph texts are joined, all of them or
 * evenly spaced ones once there are 500 or more, and passed to detect. When detect gives no
 * answer, the first entry from getProbabilities is used only if its probability exceeds 0.5 and it
 * is in the supported list; otherwise the result is EN. Codes are returned upper-cased.
 */
package com.calvitra.vtapi.types.analysis;

import com.optimaize.langdetect.DetectedLanguage;
import com.optimaize.langdetect.LanguageDetector;
import com.optimaize.langdetect.LanguageDetectorBuilder;
import com.optimaize.langdetect.i18n.LdLocale;
import com.optimaize.langdetect.ngram.NgramExtractors;
import com.optimaize.langdetect.profiles.LanguageProfile;
import com.optimaize.langdetect.profiles.LanguageProfileReader;
import com.calvitra.vtapi.config.Constants;
import com.calvitra.vtapi.types.dto.Paragraph;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DocumentLanguageDetector {

	private static DocumentLanguageDetector instance = null;
	private final LanguageDetector languageDetector;
	private List<LanguageProfile> languageProfiles;

	private DocumentLanguageDetector() {

		try {
			languageProfiles = new LanguageProfileReader().readAllBuiltIn();
		} catch (Exception exception) {
			log.error("Problem creating LanguageProfileReader", exception);
		}

		languageDetector = LanguageDetectorBuilder.create(NgramExtractors.standard()).withProfiles(languageProfiles)
				.build();
	}

	public static synchronized DocumentLanguageDetector getInstance() {

		if (instance == null) {
			instance = new DocumentLanguageDetector();
		}

		return instance;
	}

	public String detectLanguage(List<Paragraph> paragraphs) {

		StringBuilder sentence = new StringBuilder();
		Optional<LdLocale> response;
		if (paragraphs.size() < 500) {
			for (Paragraph paragraph : paragraphs) {
				sentence.append(paragraph.getText());
			}

			// Converts the Guava Optional from detect into a java.util.Optional, which is empty
			// when no language is chosen.
			response = languageDetector.detect(sentence.toString()).transform(Optional::of).or(Optional.empty());

		} else {

			// For 1,200 paragraphs the interval is 2, so indices 0, 2, … 1198 give 600 paragraphs;
			// integer division lets the sample exceed 500.
			int samplingInterval = paragraphs.size() / 500;

			for (int paragraphNumber = 0; paragraphNumber < paragraphs.size(); paragraphNumber += samplingInterval) {
				Paragraph paragraph = paragraphs.get(paragraphNumber);
				sentence.append(paragraph.getText());
			}

			response = languageDetector.detect(sentence.toString()).transform(Optional::of).or(Optional.empty());
		}

		if (response.isPresent()) {

			return response.get().getLanguage().toUpperCase();

		} else {

			// Empty joined text skips the probability lookup and falls straight back to EN.
			if (!sentence.isEmpty()) {

				List<DetectedLanguage> languageProbabilities = languageDetector.getProbabilities(sentence.toString());

				if (!languageProbabilities.isEmpty()) {

					DetectedLanguage potentialLanguage = languageProbabilities.get(0);
					String languageCode = potentialLanguage.getLocale().getLanguage().toUpperCase();

					if (potentialLanguage.getProbability() > 0.5 && Arrays.asList(Constants.getSupportedLanguages()).contains(languageCode)) {

						return languageCode;
					}
				}

				return "EN";
			}

			return "EN";
		}
	}
}
