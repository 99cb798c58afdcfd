/*
 * Records a hidden verb finding with its start and end, the matched text and a noun string; Lombok
 * generates accessors, a builder and both constructors.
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
public class HiddenVerb implements Serializable {

	private static final long serialVersionUID = 2766470037688467863L;

	private Integer start;
	private Integer end;
	private String noun;
	private String text;
}
