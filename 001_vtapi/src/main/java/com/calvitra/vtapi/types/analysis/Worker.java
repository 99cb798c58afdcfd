package com.calvitra.vtapi.types.analysis;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.calvitra.vtapi.analysis.languagetool.LanguageToolContext;
import com.calvitra.vtapi.jpa.entity.ApiJobQueue;
import com.calvitra.vtapi.scanning.docs.DocumentService;
import com.calvitra.vtapi.scanning.url.UrlService;
import com.calvitra.vtapi.utils.CommonUtils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Worker implements Runnable {

	private LanguageToolContext context;
	private ApiJobQueue job;
	private DocumentService documentService;
	private UrlService urlService;
	private String source;
	private int limit;
	private AtomicInteger workers;
	private LinkedBlockingQueue<Context> contexts;

	protected void process() throws JsonProcessingException, InterruptedException {
		
		// Set before processing so log lines from this job carry its source and job.
		CommonUtils.getInstance().setupLoggingContext(source, job);

		if (source.equals("URL")) {
			context.getUrlService().process(context, job);
		} else {
			context.getDocumentService().process(context, job);
		}
	}

	protected void fail(Exception exception) {

		if (source.equals("URL")) {
			context.getUrlService().fail(job, exception);
		} else {
			context.getDocumentService().fail(job, exception);
		}
	}

	@Override
	public void run() {

		//if there is a limit, then need to track the worker threads that are running, otherwise ignore
		if (limit != -1) {
			contexts.add(context);
		}

		try {

			process();

		} catch (InterruptedException exception) {
			// The interrupt status is restored and fail() is not called, so an interrupted job is
			// not marked failed.
			CommonUtils.getInstance().reportQueueError(source, exception, job);
			Thread.currentThread().interrupt();
		} catch (Exception exception) {
			CommonUtils.getInstance().reportQueueError(source, exception, job);
			// LanguageTool wraps the InterruptedException of a worker interrupted for its time
			// limit; that job is not failed either, as reshedule decides its outcome.
			Throwable cause = exception;
			while (cause != null && !(cause instanceof InterruptedException)) {
				cause = cause.getCause();
			}
			if (cause == null) {
				this.fail(exception);
			} else {
				Thread.currentThread().interrupt();
			}
		} finally {
			//only remove the context if the job was not interrupted while it was processing
			if (!context.getInterrupted()) {
				//if there is a limit, then need to track the worker threads that are running, otherwise ignore
				if (limit != -1 && !contexts.remove(context)) {
					log.trace("Problem removing context from contexts queue");
				}
				workers.decrementAndGet();
			}
		}
	}
}
