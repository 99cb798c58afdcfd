/*
 * Holds the result for one web page: its web URL id, address and title, the analysed paragraphs,
 * sentence statistics, white list results and detected language. When the page could not be
 * scanned, it holds an error code and message instead.
 */
package com.calvitra.vtapi.types.dto;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Page implements Serializable {

	private static final long serialVersionUID = -963816971548058824L;

	private Long webUrlId;
	private String url;
	private String title;
	private List<Paragraph> paragraphs;
	private SentenceStats stats;
	private WhiteList whiteListResults;
	private String languageDetected;
	private String errorCode;
	private String errorMessage;
}
