/*
 * Totals one watchword entry over a scan: its pattern, description, language, group and
 * suggestions, and how many times it occurred. Lombok generates accessors, a builder and both
 * constructors.
 */
package com.calvitra.vtapi.types.dto;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WatchWordResult implements Serializable {

	private static final long serialVersionUID = -2606808257161406075L;

	private String pattern;
	private String description;
	private String language;
	private List<String> group;
	private Collection<String> suggestions;
	private Integer occurrences;
}
