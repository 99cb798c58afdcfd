/*
 * Collects a text's figures: average sentence length, counts of sentences, words and long, very
 * long and passive sentences, and the Flesch, Flesch-Kincaid and LIX scores. All fields are boxed
 * types, so the builder or the no-argument constructor can leave any of them null.
 */
package com.calvitra.vtapi.types.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SentenceStats implements Serializable {

	private static final long serialVersionUID = -2882150713934709181L;

	private Integer avgSentenceLength;
	private Integer sentenceCount;
	private Double fleschKincaidGradeLevel;
	private Integer fleschReadingLevel;
	private Integer longSentenceCount;
	private Integer veryLongSentenceCount;
	private Integer passiveSentenceCount;
	private Integer wordCount;
	private Integer lixReadabilityScore;
	private Float lixGradeLevel;
}
