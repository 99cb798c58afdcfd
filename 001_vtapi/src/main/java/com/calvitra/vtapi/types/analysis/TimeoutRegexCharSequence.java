/*
 * Wraps a CharSequence handed to a regex matcher so that a runaway match aborts. Only charAt
 * checks the clock, and the deadline is fixed when the public constructor runs, so time spent
 * before matching starts counts too.
 */
package com.calvitra.vtapi.types.analysis;

import com.calvitra.vtapi.types.exceptions.TimeoutRegexException;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

/**
 * A CharSequence for regex matching that ends a search running past its time: once the deadline
 * has passed, the next character read throws TimeoutRegexException.
 */
@Slf4j
public class TimeoutRegexCharSequence implements CharSequence {

	private final CharSequence inner;
	private final long deadline;
	private final String stringToMatch;
	private final String regularExpression;

	public TimeoutRegexCharSequence(CharSequence inner, long timeoutMillis, String stringToMatch, String regularExpression) {
		this(inner, stringToMatch, regularExpression, System.currentTimeMillis() + timeoutMillis);
	}

	/**
	 * Takes an absolute deadline, so every slice made by subSequence shares the original limit
	 * instead of getting a fresh one.
	 */
	private TimeoutRegexCharSequence(CharSequence inner, String stringToMatch, String regularExpression, long deadline) {
		this.inner = inner;
		this.stringToMatch = stringToMatch;
		this.regularExpression = regularExpression;
		this.deadline = deadline;
	}

	/**
	 * SneakyThrows lets the exception leave charAt unchanged even if it is checked, so it surfaces
	 * from the matcher call.
	 */
	@SneakyThrows
	@Override
	public char charAt(int index) {
		// The comparison is strict, so a timeout of 0 still allows reads within the same
		// millisecond.
		if (System.currentTimeMillis() > deadline) {
			log.warn("Regex '{}' timed out on text '{}'", regularExpression, stringToMatch);
			throw new TimeoutRegexException();
		}
		return inner.charAt(index);
	}

	@Override
	public int length() {
		return inner.length();
	}

	@Override
	public CharSequence subSequence(int start, int end) {
		return new TimeoutRegexCharSequence(inner.subSequence(start, end), stringToMatch, regularExpression, deadline);
	}

	@Override
	public String toString() {
		return inner.toString();
	}
}
