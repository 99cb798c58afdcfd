/*
 * Records one long word found in a text, with its start and end positions and the word itself;
 * Lombok generates accessors, a builder and constructors.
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
public class LongWord implements Serializable {

	private static final long serialVersionUID = -4161929649111016076L;

	private Integer start;
	private Integer end;
	private String text;
}
