/*
 * Pairs a document's id with its name, with Lombok accessors, a builder and constructors.
 */
package com.calvitra.vtapi.types.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocIdName {

	private Long id;
	private String name;
}
