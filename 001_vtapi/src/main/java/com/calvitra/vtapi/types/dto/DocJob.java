/*
 * Bundles a task string with user, document and dictionary ids and the WriterSettings held as
 * scanSettings; Lombok supplies a builder and accessors.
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
public class DocJob {

	private String task;
	private Long userId;
	private Long docId;
	private Long dictId;
	private WriterSettings scanSettings;
}
