/*
 * Serializable settings object wrapping DictionaryEntry items from the languagetool analysis
 * package; Lombok generates accessors, builder and constructors.
 */
package com.calvitra.vtapi.types.dto;

import com.calvitra.vtapi.analysis.languagetool.DictionaryEntry;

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
public class WatchWordSettings implements Serializable {
	private static final long serialVersionUID = 6195977183522761364L;

	ArrayList<DictionaryEntry> entries;
}
