/*
 * Carries one adverb found in a text, with its start and end positions and its text; Lombok
 * generates accessors, equals, a builder and both constructors.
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
public class Adverb implements Serializable {

	private static final long serialVersionUID = -1068320065979855461L;

	private Integer start;
	private Integer end;
	private String text;
}
