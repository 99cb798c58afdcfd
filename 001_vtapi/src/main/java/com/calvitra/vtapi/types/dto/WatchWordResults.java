/*
 * Serializable Lombok data holder pairing an occurrence total with WatchWordResult entries;
 * accessors, builder and both constructors are generated.
 */
package com.calvitra.vtapi.types.dto;

import java.io.Serializable;
import java.util.ArrayList;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WatchWordResults implements Serializable {
	private static final long serialVersionUID = 6777685696146719134L;
	
	private Integer totalOccurrences;
	/**
	 * Declared as ArrayList rather than List, so the setter and builder accept only ArrayList
	 * instances.
	 */
	private ArrayList<WatchWordResult> dictionaryEntries;
}
