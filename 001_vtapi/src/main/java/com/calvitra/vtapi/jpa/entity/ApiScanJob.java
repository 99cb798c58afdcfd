/*
 * Maps a scan job row to a JPA entity holding its owner, timestamps, queue, JSON request, result,
 * settings, whitelist results and error details.
 */
package com.calvitra.vtapi.jpa.entity;

import com.calvitra.vtapi.types.base.ApiEntityBase;
import com.calvitra.vtapi.types.dto.Scan;
import com.calvitra.vtapi.types.dto.WhiteList;
import com.calvitra.vtapi.types.dto.WriterSettings;

import io.hypersistence.utils.hibernate.type.json.JsonType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.sql.Timestamp;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.Type;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity(name = "scan_job")
public class ApiScanJob extends ApiEntityBase {

    private static final long serialVersionUID = -4404671504566946938L;

    /**
     * No generation strategy is declared, so the id must be set before persisting; as a primitive
     * it defaults to 0.
     */
    @Id
    @Column(columnDefinition = "bigint")
    private long id;

    @Column(columnDefinition = "bigint")
    private long userId;

    private Timestamp created;
    private Timestamp started;
    private Timestamp completed;

    private String queueName;
    /**
     * JsonType stores each such DTO field as serialized JSON in a jsonb column.
     */
    @Type(JsonType.class)
    @Column(columnDefinition = "jsonb")
    private Scan jsonResult;

    @Type(JsonType.class)
    @Column(columnDefinition = "jsonb")
    private Scan jsonRequest;

    @Type(JsonType.class)
    @Column(columnDefinition = "jsonb")
    private WriterSettings scanSettings;

    private String errorCode;

    private String errorMessage;

    @Type(JsonType.class)
    @Column(columnDefinition = "jsonb")
    private WhiteList whitelistResults;

    /**
     * Boxed, so unlike the primitive ids this may be null when never set.
     */
    private Integer attempts;

}
