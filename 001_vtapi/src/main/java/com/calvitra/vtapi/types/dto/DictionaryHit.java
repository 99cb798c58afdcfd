/*
 * Describes one match of a dictionary entry in a text: where it starts and ends, the entry's
 * pattern, group, description, language and case sensitivity, and its suggestions. Lombok
 * generates accessors, a builder and the constructors.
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
public class DictionaryHit implements Serializable {

	private static final long serialVersionUID = -976233463872244394L;

	private Integer start;
	private Integer end;
	private List<String> group;
	private String pattern;
	private String description;
	private Boolean caseSensitive;
	private String language;
	private Collection<String> suggestions;
}
