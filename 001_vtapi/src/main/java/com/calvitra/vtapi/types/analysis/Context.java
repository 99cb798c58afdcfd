/*
 * Records one job run's thread, start time and worker; handleInterruption turns either the
 * interrupted flag or the current thread's interrupt status into InterruptLongJobException,
 * setting the flag first.
 */
package com.calvitra.vtapi.types.analysis;

import com.calvitra.vtapi.types.exceptions.InterruptLongJobException;

import java.time.Instant;

import lombok.Data;

@Data
public class Context {

	private Thread thread;
	private Instant start;
	private Worker worker;
	private Boolean interrupted = false;

	public void handleInterruption() throws InterruptLongJobException{

		if (this.getInterrupted() || Thread.currentThread().isInterrupted()) {
			this.interrupted = true;
			throw new InterruptLongJobException();
		}
	}
}
