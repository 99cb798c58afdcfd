package com.calvitra.vtapi.types.analysis;

import com.calvitra.vtapi.config.Constants;

/*
 * Checks if a word ends in "ly", if it does, returns whether it is a stop word to avoid counting it as an adverb
 */
public class AdverbChecker {
	
	private static AdverbChecker instance = null;
	
	private AdverbChecker() {
		
	}
	
	/**
	 * Synchronized so concurrent first calls create only one instance.
	 */
	public static synchronized AdverbChecker getInstance(){
		
		if (instance == null){
			instance = new AdverbChecker();
		}
		
		return instance;
	}
	
	/**
	 * The word is lower-cased before both checks, so "Quickly" counts as an adverb and the ignore
	 * list is matched in lower case.
	 */
	public final boolean isAdverb(String adverb) {
		
		adverb = adverb.toLowerCase();
		return adverb.endsWith("ly") && !Constants.WORDS_TO_IGNORE_FOR_ADVERB_CHECKING.contains(adverb);
	}
}
