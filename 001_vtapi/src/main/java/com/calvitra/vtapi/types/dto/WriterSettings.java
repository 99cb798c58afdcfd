/*
 * Serializable writer configuration: two sentence word-count limits, a readability white list of
 * strings and nested WatchWordSettings; Lombok generates accessors and builder.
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
public class WriterSettings implements Serializable {
	private static final long serialVersionUID = -829791726967671175L;

	/**
	 * Boxed Integer, so an unset limit stays null rather than defaulting to zero.
	 */
	private Integer longSentenceWordCount;
	private Integer veryLongSentenceWordCount;
	private List<String> readabilityWhiteList;
	private WatchWordSettings watchwordList;
}
