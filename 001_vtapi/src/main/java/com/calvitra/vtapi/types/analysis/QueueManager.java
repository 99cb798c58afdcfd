package com.calvitra.vtapi.types.analysis;

import com.calvitra.vtapi.Application;
import com.calvitra.vtapi.analysis.languagetool.LanguageToolContext;
import com.calvitra.vtapi.jpa.entity.ApiJobQueue;
import com.calvitra.vtapi.jpa.repository.ApiJobQueueRepository;
import com.calvitra.vtapi.scanning.docs.DocumentService;
import com.calvitra.vtapi.scanning.url.UrlService;
import com.calvitra.vtapi.types.exceptions.TimeoutJobException;
import com.calvitra.vtapi.utils.CommonUtils;

import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

@Slf4j
public abstract class QueueManager {

	protected final AtomicInteger workers = new AtomicInteger(0);
	protected LinkedBlockingQueue<Context> contexts = new LinkedBlockingQueue<>();

	@Autowired
	protected UrlService urlService;

	@Autowired
	protected DocumentService documentService;

	@Autowired
	protected ApiJobQueueRepository apiJobQueueRepository;

	@Value("${vtapi.rescue}")
	private Boolean rescue;

	/**
	 * Only the "URL" source uses the URL service. Any other source value is treated as a document.
	 */
	protected void createWorker(ApiJobQueue job, String source, int limit) {

		LanguageToolContext context;

		if (source.equals("URL")) {
			context = (LanguageToolContext) urlService.createContext();
		} else {
			context = (LanguageToolContext) documentService.createContext();
		}

		Worker worker = Worker.builder().context(context).job(job).contexts(contexts).workers(workers).limit(limit)
				.source(source).build();

		Thread thread = new Thread(worker);
		// The thread, start time and worker are set before start(), because the worker publishes
		// this context and the timeout scan reads them.
		context.setThread(thread);
		context.setStart(Instant.now());
		context.setWorker(worker);
		thread.start();
	}

	//return true if a job was picked up, false if not
	protected boolean handleJob(String source, String queue, int limit, AtomicInteger workers) {

		boolean problem = false;
		ApiJobQueue job = null;
		
		try {

			job = apiJobQueueRepository.nextJob(queue, CommonUtils.getInstance().getGlobalId(), new Timestamp(System.currentTimeMillis()));

			//
			// If we have processed everything, shortcut and return
			//
			if (job == null) {
				return false;
			}

			if (workers != null) {
				// Counted before the worker is created, so the catch below can undo the count if
				// creation throws.
				workers.incrementAndGet();
			}

			createWorker(job, source, limit);

		} catch (Exception exception) {

			log.error("Issue in {} manager with job {}: ", source, job, exception);
			problem = true;
		}

		//if no problem, return true to indicate a job was found
		//if there was a problem, and there is no limit then also return true. Use this to prevent endless loops on systems where need to just scan the next job
		//return false if there was an error AND limit is being tracked
		if (problem && workers != null) {
			// Decrement only if the increment above happened, which requires a job.
			if (job != null) {
				workers.decrementAndGet();
			}
			return false;
		}
		
		return true;
	}

	/**
	 * Minutes are truncated, so 4m59s counts as 4 and does not yet reach a 5-minute timeout.
	 */
	private void killLongRunningJobs(Instant now, String source, int timeOutMinutes) {

		Iterator<Context> iterator = contexts.iterator();
		ArrayList<Context> removeList = new ArrayList<>();

		while (iterator.hasNext()) {

			Context context = iterator.next();
			long duration = Duration.between(context.getStart(), now).toMinutes();

			if (duration >= timeOutMinutes && context.getThread().isAlive()) {

				log.warn("Killing long running worker '{}' thread '{}'", context.getWorker().getJob().toString(),
						context.getThread());

				ApiJobQueue job = context.getWorker().getJob();
				// This flag makes the worker skip its own decrement and removal, since both are
				// done below. It is set before the interrupt, which a worker may answer at once.
				context.setInterrupted(true);
				context.getThread().interrupt();

				if (source.equals("URL")) {
					urlService.reshedule(job, new TimeoutJobException());
				} else {
					documentService.reshedule(job, new TimeoutJobException());
				}

				// Removal is deferred until after iterating the queue.
				removeList.add(context);
			}
		}

		for (Context context : removeList) {
			if (!contexts.remove(context)) {
				log.warn("Problem removing context - {}", context);
			}

			workers.decrementAndGet();
		}
	}

	private boolean restorePotentiallyDeadOrFailedJobs(UrlService urlService, DocumentService documentService) {

		// Only the coordinator restores jobs. If URL restoration fails, document restoration is
		// not attempted.
		if (Application.isCoordinator()) {
			if (!urlService.restorePotentiallyDeadOrFailedJobs() || !documentService.restorePotentiallyDeadOrFailedJobs()) {
				return false;
			}
		}

		return true;
	}

	public void actualManage(String source, String queue, int limit, int timeOutMinutes) {

		log.trace("{} Manager running {}", source, Thread.currentThread());

		// Timed-out workers are cleared first so their slots are free before new jobs are claimed.
		Instant now = Instant.now();

		// Handle any timed out jobs
		killLongRunningJobs(now, source, timeOutMinutes);

		// A failed restore skips job pickup for this run.
		if (rescue && !restorePotentiallyDeadOrFailedJobs(urlService, documentService)) {
			return;
		}

		//if there is no limit, then just run a single time and quit
		if (limit == -1) {
			handleJob(source, queue, limit, null);
		} else {
			//otherwise, keep looping until the limit is reached
			while (workers.get() < limit && handleJob(source, queue, limit, workers));
		}

		log.trace("{} Manager done {}", source, Thread.currentThread());
	}
}
