/*
 * Serializable Lombok holder for white-list matching output: a total count, per-word counts and a
 * SentenceStats value.
 */
package com.calvitra.vtapi.types.dto;

import java.io.Serializable;
import java.util.HashMap;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WhiteList implements Serializable {
	private static final long serialVersionUID = -273837327621957918L;
	
	Integer totalOccurrences;  
	/**
	 * Maps each word string to an Integer count; HashMap gives no iteration order and permits a
	 * null key.
	 */
	HashMap<String, Integer> wordsFound;
	SentenceStats statsWithoutWhiteList;
}
