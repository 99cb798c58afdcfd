/*
 * Composite key class for ApiDocDict, which @IdClass requires to be Serializable with value-based
 * equality.
 */
package com.calvitra.vtapi.jpa.entity;

import java.io.Serial;
import java.io.Serializable;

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
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@NoArgsConstructor
@AllArgsConstructor
public class ApiDocDictId implements Serializable {
    @Serial
    private static final long   serialVersionUID    =   2221116223985159326L;

    /**
     * Both key fields feed equals and hashCode, so ids with equal docId and dictId match by value.
     */
    @ToString.Include
    @EqualsAndHashCode.Include
    private Long                docId;

    @ToString.Include
    @EqualsAndHashCode.Include
    private Long                dictId;

}
