/*
 * Persists the owner, file name and raw bytes of an uploaded document as the "doc_data" entity;
 * Lombok supplies a builder.
 */
package com.calvitra.vtapi.jpa.entity;

import com.calvitra.vtapi.types.base.ApiEntityBase;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * The uploaded bytes of a document, kept until its scan is saved. The id is the scan's id.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity(name = "doc_data")
public class ApiDocData extends ApiEntityBase {

	private static final long serialVersionUID = -5107350938218004718L;

	/**
	 * This id is not generated, so set it to the scan's id before saving.
	 */
	@Id
	@Column(columnDefinition = "bigint")
	private Long id;
	@Column(columnDefinition = "bigint")
	private Long userId;
	private String name;
	/**
	 * Kept out of toString, so logging the entity never prints the file bytes.
	 */
	@ToString.Exclude
	private byte[] data;

}
