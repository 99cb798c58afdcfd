/*
 * Tests how workers recover jobs on the application's real beans and shared database: `clockin`
 * elects a single coordinator, and the coordinator deletes stale process rows, frees their queue
 * rows and drops the rows of finished documents. A background rescue puts a queue row back for
 * incomplete scans and documents that have none. The text queue manager interrupts a worker that
 * is past its time and retries it until its attempts run out. The coordinator flag is static on
 * `Application`, so a test that needs it resets the flag and the process table through
 * `becomeCoordinator`. Queue rows are then polled through `eventually`, because recovery happens
 * on other threads.
 */
package com.calvitra.vtapi.types.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvitra.vtapi.ApiTestBase;
import com.calvitra.vtapi.Application;
import com.calvitra.vtapi.jpa.entity.ApiDocParsed;
import com.calvitra.vtapi.jpa.entity.ApiJobQueue;
import com.calvitra.vtapi.jpa.entity.ApiProcess;
import com.calvitra.vtapi.jpa.entity.ApiScanJob;
import com.calvitra.vtapi.jpa.repository.ApiDocParsedRepository;
import com.calvitra.vtapi.jpa.repository.ApiJobQueueRepository;
import com.calvitra.vtapi.jpa.repository.ApiProcessRepository;
import com.calvitra.vtapi.jpa.repository.ApiScanJobRepository;
import com.calvitra.vtapi.scanning.docs.TextQueueManager;
import com.calvitra.vtapi.utils.CommonUtils;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.test.util.AopTestUtils;

/**
 * The heartbeat, the coordinator's clean-up and the queue managers' recovery of jobs, on the beans
 * of the running program; jobs wait in queues that no manager reads unless a test says otherwise.
 */
class JobRecoveryTest extends ApiTestBase {

  /**
   * Every document, scan and queue row the helpers create uses this queue name, so only the
   * recovery code changes them.
   */
  static final String HELD = "held_jobs";

  @Autowired
  Application application;

  @Autowired
  ApiProcessRepository apiProcessRepository;

  @Autowired
  ApiDocParsedRepository apiDocParsedRepository;

  @Autowired
  ApiScanJobRepository apiScanJobRepository;

  @Autowired
  ApiJobQueueRepository apiJobQueueRepository;

  @Autowired
  TextQueueManager textQueueManager;

  @Test
  void oneWorkerBecomesCoordinatorAndReplacesAStaleOne() {
    becomeCoordinator();
    // The process row under the global id carries the flag, not just the static field.
    assertTrue(apiProcessRepository.findById(CommonUtils.getInstance().getGlobalId()).orElseThrow().getCoordinator());
    // A second row marked coordinator is rejected by the database, so at most one coordinator row
    // can exist.
    assertThrows(DataIntegrityViolationException.class, () -> apiProcessRepository.saveAndFlush(
        ApiProcess.builder().id("second").now(minutesAgo(0)).coordinator(true).build()));

    Application.setCoordinator(false);
    apiProcessRepository.deleteAll();
    // Eleven minutes old, so `removeOldCoordinator` treats it as stale.
    apiProcessRepository.saveAndFlush(ApiProcess.builder().id("stale").now(minutesAgo(11)).coordinator(true).build());
    // While the stale row still exists, `clockin` must not take the role over.
    application.clockin();
    assertFalse(Application.isCoordinator());
    application.removeOldCoordinator();
    assertTrue(apiProcessRepository.findById("stale").isEmpty());
    // With the stale row gone, the next `clockin` claims the role.
    application.clockin();
    assertTrue(Application.isCoordinator());
  }

  @Test
  void coordinatorFreesTheJobsOfDeadProcessesAndDropsFinishedOnes() {
    becomeCoordinator();
    // A non-coordinator process whose last beat was ten minutes ago, which the coordinator counts
    // as dead.
    apiProcessRepository.saveAndFlush(ApiProcess.builder().id("dead").now(minutesAgo(10)).coordinator(false).build());
    // each job is saved before its scan, so the rescue never finds the scan without its queue row
    ApiJobQueue heldJob = job(apiScanJobRepository.nextId(), "dead");
    ApiDocParsed held = document(heldJob.getDocId(), 0, null);
    ApiJobQueue scanJob = job(apiScanJobRepository.nextId(), "dead");
    ApiScanJob scan = apiScanJobRepository.save(ApiScanJob.builder().id(scanJob.getDocId()).userId(0).queueName(HELD).attempts(0).build());
    // Completed a minute ago and not taken, so only the clean-up of finished work can remove this
    // row.
    ApiJobQueue completeJob = job(document(apiScanJobRepository.nextId(), 0, minutesAgo(1)).getId(), null);
    // Three attempts already used, the same count at which the timed-out worker test gives up.
    ApiJobQueue outOfRetriesJob = job(document(apiScanJobRepository.nextId(), 3, null).getId(), null);

    // A single beat does all of it: removes the dead process, frees its rows and drops finished
    // ones.
    application.clockin();

    assertTrue(apiProcessRepository.findById("dead").isEmpty());
    // Freeing a job counts as an attempt: 0 becomes 1 for both the document and the scan.
    assertEquals(1, apiDocParsedRepository.findById(held.getId()).orElseThrow().getAttempts());
    assertEquals(1, apiScanJobRepository.findById(scan.getId()).orElseThrow().getAttempts());
    for (ApiJobQueue freed : new ApiJobQueue[] {heldJob, scanJob}) {
      // The freed rows keep their item id but lose `taken` and the process id, so any manager can
      // take them again.
      ApiJobQueue job = apiJobQueueRepository.findById(freed.getItemid()).orElseThrow();
      assertNull(job.getTaken());
      assertNull(job.getProcessId());
    }
    assertTrue(apiJobQueueRepository.findById(completeJob.getItemid()).isEmpty());
    assertTrue(apiJobQueueRepository.findById(outOfRetriesJob.getItemid()).isEmpty());
  }

  @Test
  void rescueRequeuesIncompleteScansThatLostTheirQueueRow() throws Exception {
    becomeCoordinator();
    // One attempt used, not completed and no queue row, which is the case the rescue looks for.
    ApiDocParsed document = document(apiScanJobRepository.nextId(), 1, null);
    ApiScanJob scan = apiScanJobRepository.save(ApiScanJob.builder().id(apiScanJobRepository.nextId()).userId(0).queueName(HELD).attempts(0).build());
    // The rescue runs in the background, so the test polls rather than calling it.
    assertTrue(eventually(() -> queueRow(document.getId()).isPresent() && queueRow(scan.getId()).isPresent()));
    // The new row goes to the document's own queue name.
    assertEquals(HELD, queueRow(document.getId()).orElseThrow().getQueueName());
  }

  @Test
  void workerPastItsTimeIsInterruptedAndRescheduledUntilItsRetriesRunOut() throws Exception {
    // Unwraps the Spring proxy to reach `actualManage` and the `contexts` field directly.
    QueueManager manager = AopTestUtils.getTargetObject(textQueueManager);
    // A fresh random name, so no other manager or test reads this queue.
    String queue = "timed_" + UUID.randomUUID();
    // Four hundred paragraphs keep the worker inside LanguageTool long enough for the second call
    // to catch it.
    String text = IntStream.range(0, 400).mapToObj(i -> "Report " + i + " was written by the team in " + (1900 + i)
        + ", and it was reviewed by the board before a decision was made.\n").collect(Collectors.joining());
    // The user's text priority queue is the fresh queue, so the submitted scan lands there.
    String key = newUser(Map.of("txtPriorityQueue", queue));
    long id = submit(key, "long.txt", text.getBytes(StandardCharsets.UTF_8), Map.of("isTextScan", "true"));

    for (int attempt = 1; attempt <= 3; attempt++) {
      // Each round lets the manager take the requeued job again, one round per attempt.
      manager.actualManage("Text", queue, 2, 30);
      // the worker leaves check between paragraphs, so the context is kept from the look that found it
      AtomicReference<Context> context = new AtomicReference<>();
      // `updateAndGet` keeps the context that `analysing` found, or null, so the poll repeats
      // until a worker is inside `check`.
      assertTrue(eventually(() -> context.updateAndGet(found -> analysing(manager, id)) != null));
      // past its time while LanguageTool checks the text
      manager.actualManage("Text", "no_such_queue", 2, 0);
      // Waits up to ten seconds for the interrupted worker to end.
      context.get().getThread().join(10000);
      assertFalse(context.get().getThread().isAlive());
      ApiDocParsed document = apiDocParsedRepository.findById(id).orElseThrow();
      // Each timeout costs one attempt, so after round n the count is n.
      assertEquals(attempt, document.getAttempts());
      // Rounds 1 and 2 leave the document open and requeued; round 3 completes it and removes the
      // row.
      assertEquals(attempt < 3, document.getCompleted() == null);
      assertEquals(attempt < 3, queueRow(id).isPresent());
    }
    ApiDocParsed failed = apiDocParsedRepository.findById(id).orElseThrow();
    // The exhausted document is closed as a server error whose message names the timeout
    // exception.
    assertEquals("server_error", failed.getErrorCode());
    assertTrue(failed.getErrorMessage().contains("TimeoutJobException"));
    // The status endpoint reports it complete, while the document endpoint answers 500 for the
    // failed result.
    assertEquals("{\"status\":\"Complete\"}", get(key, "/api/v1/documents/" + id + "/status", String.class).getBody());
    assertEquals(500, get(key, "/api/v1/documents/" + id, String.class).getStatusCode().value());
  }

  @Test
  void jobWhoseProcessingThrowsIsFailed() throws Exception {
    // Attempts start at 0 in a queue that a running manager reads.
    ApiDocParsed document = apiDocParsedRepository.save(ApiDocParsed.builder().id(apiScanJobRepository.nextId())
        .userId(0).name("broken.txt").queueName("doc_queue").attempts(0).build());
    // A body that is not JSON makes processing throw.
    ApiJobQueue job = apiJobQueueRepository.save(ApiJobQueue.builder().queueName("doc_queue").docId(document.getId()).job("not json").build());
    assertTrue(eventually(() -> apiDocParsedRepository.findById(document.getId()).orElseThrow().getCompleted() != null));
    assertEquals("server_error", apiDocParsedRepository.findById(document.getId()).orElseThrow().getErrorCode());
    // The failure removes the row outright instead of freeing it for a retry, even with attempts
    // still at 0.
    assertTrue(apiJobQueueRepository.findById(job.getItemid()).isEmpty());
  }

  /**
   * Clears the static flag and every process row, so `clockin` finds no coordinator and claims the
   * role.
   */
  private void becomeCoordinator() {
    Application.setCoordinator(false);
    apiProcessRepository.deleteAll();
    application.clockin();
    assertTrue(Application.isCoordinator());
  }

  // the worker of the document once its thread is inside LanguageTool's check
  private static Context analysing(QueueManager manager, long id) {
    // Matches the job's document id, and also a frame of `JLanguageTool.check` in the thread's
    // current stack; returns null when no worker is there yet.
    return manager.contexts.stream().filter(context -> context.getWorker().getJob().getDocId() == id
        && Arrays.stream(context.getThread().getStackTrace()).anyMatch(frame -> frame.getMethodName().equals("check")
            && frame.getClassName().equals("org.languagetool.JLanguageTool")))
        .findFirst().orElse(null);
  }

  /**
   * Saves a document in the `HELD` queue for user 0 with the given attempts and completion time;
   * null `completed` means still open.
   */
  private ApiDocParsed document(long id, int attempts, Timestamp completed) {
    return apiDocParsedRepository.save(ApiDocParsed.builder().id(id).userId(0).name("held.txt")
        .queueName(HELD).attempts(attempts).completed(completed).build());
  }

  /**
   * With a process id the row is marked taken a minute ago; without one, both `taken` and the
   * process id stay null.
   */
  private ApiJobQueue job(long id, String processId) {
    return apiJobQueueRepository.save(ApiJobQueue.builder().queueName(HELD).docId(id).job("{}")
        .processId(processId).taken(processId == null ? null : minutesAgo(1)).build());
  }

  /**
   * Scans every row, since rescued rows get new item ids and can only be found by document id.
   */
  private Optional<ApiJobQueue> queueRow(long id) {
    return apiJobQueueRepository.findAll().stream().filter(job -> job.getDocId() == id).findFirst();
  }

  private static Timestamp minutesAgo(int minutes) {
    // `60000L` keeps the product a long before the subtraction.
    return new Timestamp(System.currentTimeMillis() - minutes * 60000L);
  }

  /**
   * Checks up to 60 times, 250 ms apart, about 15 seconds in all, and checks before the first
   * sleep; returns false if the condition never held.
   */
  private static boolean eventually(Supplier<Boolean> condition) throws InterruptedException {
    for (int i = 0; i < 60; i++) {
      if (condition.get()) {
        return true;
      }
      Thread.sleep(250);
    }
    return false;
  }
}
