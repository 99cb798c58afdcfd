/*
 * Carries one document's processing record: id, title, three timestamps, error details, detected
 * language, watchword results and loosely typed Object fields, with Lombok-generated accessors,
 * builder and constructors.
 */
package com.calvitra.vtapi.types.dto;

import java.sql.Timestamp;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ParsedDoc {

	private Long id;
	private String title;
	private Timestamp created;
	private Timestamp started;
	private Timestamp completed;
	private Object paragraphs;
	private Object stats;
	private String errorCode;
	private String errorMessage;
	private Object scanSettings;
	private Object whiteListResults;
	private String languageDetected;
	private WatchWordResults watchwordResults;

}
