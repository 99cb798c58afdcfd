/*
 * Maps each document and dictionary pair to one JPA entity named doc_dict, keyed by docId and
 * dictId together through ApiDocDictId, and holds a userId, three timestamps and a result text.
 * Lombok generates the accessors, builder, constructors, equality and toString.
 */
package com.calvitra.vtapi.jpa.entity;

import com.calvitra.vtapi.types.base.ApiEntityBase;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;

import java.io.Serial;
import java.sql.Timestamp;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@Setter
@ToString(callSuper = false, onlyExplicitlyIncluded = true)
@EqualsAndHashCode(callSuper = false)
@NoArgsConstructor
@AllArgsConstructor
@IdClass(ApiDocDictId.class)
@Entity (name = "doc_dict")
public class ApiDocDict extends ApiEntityBase {
    @Serial
    private static final long   serialVersionUID    =   -3553984995011090023L;

    // With dictId this forms the composite key, so its name and type must match the field in
    // ApiDocDictId.
    @Id
    @Column (columnDefinition = "bigint")
    @ToString.Include
    private Long                docId;

    @Id
    @Column (columnDefinition = "bigint")
    @ToString.Include
    private Long                dictId;

    // userId is outside the key, so a docId and dictId pair maps to one row whatever its userId.
    @Column (columnDefinition = "bigint")
    @ToString.Include
    private Long                userId;

    @ToString.Include
    private Timestamp           created;

    @ToString.Include
    private Timestamp           started;

    @ToString.Include
    private Timestamp           completed;

    @ToString.Include
    private String              result;

}
