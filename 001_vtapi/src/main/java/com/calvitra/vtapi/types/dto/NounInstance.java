/*
 * Records one noun occurrence in a text, with its start and end positions and its text; Lombok
 * generates accessors, a builder and constructors.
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
public class NounInstance implements Serializable {

	private static final long serialVersionUID = -665276995439172976L;

	private Integer start;
	private Integer end;
	private String text;
}
