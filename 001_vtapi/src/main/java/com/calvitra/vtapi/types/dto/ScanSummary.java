/*
 * Pairs a Scan with an id and its created and completed timestamps; Lombok generates builder,
 * accessors and toString.
 */
package com.calvitra.vtapi.types.dto;

import java.sql.Timestamp;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class ScanSummary {
    private Long id;
    private Timestamp created;
    private Timestamp completed;
    private Scan scan;
    
}
