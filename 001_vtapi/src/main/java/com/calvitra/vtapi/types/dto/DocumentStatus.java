/*
 * Wraps a single status string; unlike its neighbours, it has no builder.
 */
package com.calvitra.vtapi.types.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DocumentStatus {

	private String status;
}
