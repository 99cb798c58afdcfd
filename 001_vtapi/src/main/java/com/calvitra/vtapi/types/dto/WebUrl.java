/*
 * Serializable record of a URL with its id, a store string and a Page of analysis results; Lombok
 * generates accessors and builder.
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
public class WebUrl implements Serializable {
	private static final long serialVersionUID = 1053284654164368762L;
	/**
	 * Boxed Long, so the id can be null, unlike a primitive long.
	 */
	private Long id;

	private String url;

	private String store;

	/**
	 * Analysis results.
	 */
	private Page analysis;
}
