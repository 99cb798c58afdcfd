/*
 * JPA entity mapped to the doc_parsed table that holds one parsed document: its owner, text,
 * timing, error details and analysis results. Lombok generates accessors, equals/hashCode, a
 * builder and both constructors. Structured results are stored as jsonb columns through
 * Hypersistence JsonType.
 */
package com.calvitra.vtapi.jpa.entity;

import com.calvitra.vtapi.types.base.ApiEntityBase;
import com.calvitra.vtapi.types.dto.Paragraph;
import com.calvitra.vtapi.types.dto.SentenceStats;
import com.calvitra.vtapi.types.dto.WatchWordResults;
import com.calvitra.vtapi.types.dto.WhiteList;
import com.calvitra.vtapi.types.dto.WriterSettings;

import io.hypersistence.utils.hibernate.type.json.JsonType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.sql.Timestamp;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.Type;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity(name = "doc_parsed")
public class ApiDocParsed extends ApiEntityBase {

	private static final long serialVersionUID = 8589256695567728351L;

	@Id
	@Column(columnDefinition = "bigint")
	private long id;
	@Column(columnDefinition = "bigint")
	private long userId;
	private String name;
	private String parsed;
	private Timestamp created;
	private Timestamp started;
	private Timestamp completed;
	private String queueName;
	private String errorCode;
	private String errorMessage;
	/**
	 * JsonType serializes each of these jsonb fields whole into one column, so the list keeps its
	 * order as a JSON array.
	 */
	@Type(JsonType.class)
	@Column(columnDefinition = "jsonb")
	private List<Paragraph> paragraphs;
	@Type(JsonType.class)
	@Column(columnDefinition = "jsonb")
	private SentenceStats stats;
	@Type(JsonType.class)
	@Column(columnDefinition = "jsonb")
	private WriterSettings scanSettings;
	@Type(JsonType.class)
	@Column(columnDefinition = "jsonb")
	private WhiteList whitelistResults;
	private String languageDetected;
	@Type(JsonType.class)
	@Column(columnDefinition = "jsonb")
	private WatchWordResults dictionaryResults;
	/**
	 * Integer rather than int, so rows where attempts was never set read back as null.
	 */
	private Integer attempts;

}
