/*
 * Pairs a name with a string-to-string attribute map as a Serializable Lombok value; the fixed
 * serialVersionUID keeps its serialized form stable across recompiles.
 */
package com.calvitra.vtapi.types.dto;

import java.io.Serializable;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Slf4j
public class Role implements Serializable {

	private static final long serialVersionUID = -2751334334199745121L;

	private Map<String,String> attributes;
	private String name;

}
