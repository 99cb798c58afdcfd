/*
 * Carries a start and end position, a verb and a passive piece as a Serializable Lombok value with
 * accessors, builder and constructors.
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
public class Passive implements Serializable {

	private static final long serialVersionUID = -6347397921484073332L;

	private Integer start;
	private Integer end;
	private String verb;
	private String passivePiece;

}
