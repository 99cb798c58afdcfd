/*
 * JPA entity for job_queue rows that tie a named job to one document by docId and record its
 * queue, when it was taken and by which process.
 */
package com.calvitra.vtapi.jpa.entity;

import com.calvitra.vtapi.types.base.ApiEntityBase;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import java.sql.Timestamp;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity(name = "job_queue")
public class ApiJobQueue extends ApiEntityBase {

	private static final long serialVersionUID = -7359213196766467860L;

	@Id
	@Column(columnDefinition = "bigint")
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long itemid;
	@Column(columnDefinition = "character varying")
	private String job;
	/**
	 * The unique constraint allows at most one queue row per document id.
	 */
	@Column(columnDefinition = "bigint", unique = true)
	private long docId;
	@Column(columnDefinition = "character varying")
	private String queueName;
	private Timestamp taken;
	private String processId;

}
