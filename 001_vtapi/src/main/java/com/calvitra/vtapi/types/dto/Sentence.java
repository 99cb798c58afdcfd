/*
 * Records a sentence's start and end values and its word count as boxed Integers, so any may be
 * null; Lombok supplies builder and accessors.
 */
package com.calvitra.vtapi.types.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Sentence implements Serializable  {
	
	private static final long serialVersionUID = -4418744950209178392L;
	
	private Integer start;
	private Integer end;
	private Integer wordCount;
}
