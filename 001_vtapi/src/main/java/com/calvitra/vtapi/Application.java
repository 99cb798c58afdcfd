/*
 * Boots a Spring application whose role comes from system properties: any of the txt, doc or url
 * worker flags marks the process as a worker, and without the gateway flag no web server is
 * started. If none of the four flags is set, post-construction closes the context with exit code
 * 0. Two scheduled tasks share the static coordinator flag. clockin records this process's
 * heartbeat and lets a worker claim the coordinator role when no coordinator row exists, while
 * removeOldCoordinator deletes a coordinator whose heartbeat is stale. The coordinator also runs
 * the dead-worker and dead-job cleanup, and getBean lets static code reach beans through the
 * captured context.
 */
package com.calvitra.vtapi;

import com.calvitra.vtapi.jpa.entity.ApiProcess;
import com.calvitra.vtapi.jpa.repository.ApiDocParsedRepository;
import com.calvitra.vtapi.jpa.repository.ApiJobQueueRepository;
import com.calvitra.vtapi.jpa.repository.ApiProcessRepository;
import com.calvitra.vtapi.jpa.repository.ApiScanJobRepository;
import com.calvitra.vtapi.utils.CommonUtils;

import jakarta.annotation.PostConstruct;
import jakarta.transaction.Transactional;

import java.sql.Timestamp;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.web.servlet.error.ErrorMvcAutoConfiguration;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;

@Slf4j
@EnableScheduling
@SpringBootApplication(exclude = ErrorMvcAutoConfiguration.class)
public class Application implements ApplicationContextAware {

  /**
   * Exit code used when run throws BeanCreationException. At 1 the error is logged as a migration
   * error; actualPostConstruct sets 0 before closing the context, so that path exits with 0 and
   * logs nothing.
   */
  static int migrationStatus = 1;

  /**
   * Filled by setApplicationContext; until Spring calls it, getBean throws NullPointerException.
   */
  private static ApplicationContext context = null;

  @Getter
  @Setter
  private static boolean worker = false;

  @Getter
  @Setter
  private static boolean coordinator = false;

  @Autowired
  ApiProcessRepository apiProcessRepository;

  @Autowired
  ApiJobQueueRepository apiJobQueueRepository;

  @Autowired
  ApiDocParsedRepository apiDocParsedRepository;

  @Autowired
  ApiScanJobRepository apiScanJobRepository;

  @Value("${vtapi.process.heartbeat}")
  Long processHeartbeat;

  @Value("${vtapi.scanning.retries}")
  Integer retries;

  @Autowired
  ApplicationContext applicationContext;

  public static void main(String[] args) {
    doMain(new SpringApplication(Application.class), args);
  }

  /**
   * Each flag counts as set only for the value "true" in any case, so a missing property counts as
   * unset. Only a BeanCreationException is caught here; other failures propagate out of main.
   */
  public static void doMain(SpringApplication application, String[] args) {
    worker = "true".equalsIgnoreCase(System.getProperty("vtapi.worker.txt.enable")) ||
        "true".equalsIgnoreCase(System.getProperty("vtapi.worker.doc.enable")) ||
        "true".equalsIgnoreCase(System.getProperty("vtapi.worker.url.enable"));
    if (!"true".equalsIgnoreCase(System.getProperty("vtapi.worker.gateway.enable"))) {
      application.setWebApplicationType(WebApplicationType.NONE);
    }
    try {
      application.run(args);
    } catch (BeanCreationException e) {
      if (migrationStatus == 1) {
        log.error("Migration error", e);
      }
      // Ends the JVM with 1 after a logged failure, or with 0 after the deliberate shutdown in
      // actualPostConstruct.
      System.exit(migrationStatus);
    }
  }

  public static <T> T getBean(Class<T> cls) {
    return context.getBean(cls);
  }

  private static void setApplicationContextInner(@NotNull ApplicationContext applicationContext) {
    Application.context = applicationContext;
  }

  private static void actualPostConstruct(final ApplicationContext applicationContext) {
    // The gateway flag is checked here as well, so a gateway-only process keeps running although
    // it is not a worker.
    if (!"true".equalsIgnoreCase(System.getProperty("vtapi.worker.gateway.enable")) &&
        !"true".equalsIgnoreCase(System.getProperty("vtapi.worker.txt.enable")) &&
        !"true".equalsIgnoreCase(System.getProperty("vtapi.worker.doc.enable")) &&
        !"true".equalsIgnoreCase(System.getProperty("vtapi.worker.url.enable"))) {
      // No part is enabled: shut down with exit code 0
      migrationStatus = 0;
      SpringApplication.exit(applicationContext, () -> 0);
    }
  }

  @Scheduled(fixedRateString = "${vtapi.process.heartRate}")
  @Transactional
  public void removeOldCoordinator() {
    // Only a worker that is not coordinator looks for a stale coordinator, and it considers only
    // the first coordinator row returned.
    if (!Application.coordinator && Application.isWorker()) {
      ApiProcess otherCoordinator =
          apiProcessRepository.findByCoordinator(true)
              .stream()
              .findFirst()
              .orElse(null);
      // A missing heartbeat counts as stale. Deleting the row lets the next clockin on a worker
      // find no coordinator and claim the role.
      if (otherCoordinator != null && (otherCoordinator.getNow() == null ||
          otherCoordinator.getNow()
              .before(new Timestamp(System.currentTimeMillis() - (2 * processHeartbeat * 60000))))) {
        // If the coordinator hasn't checked in for twice the heartbeat we try and remove them
        apiProcessRepository.delete(otherCoordinator);
      }
    }
  }

  @Scheduled(fixedRateString = "${vtapi.process.heartRate}")
  @Transactional
  public void clockin() {
    ApiProcess myProcess =
        apiProcessRepository.clockIn(CommonUtils.getInstance().getGlobalId());
    // Flushes the heartbeat before the queries below, so they see this process as alive.
    apiProcessRepository.flush();
    if (!Application.coordinator && Application.isWorker()) {
      ApiProcess otherCoordinator =
          apiProcessRepository.findByCoordinator(true)
              .stream()
              .findFirst()
              .orElse(null);
      if (otherCoordinator == null) {
        try {
          // The static flag is set only after saveAndFlush succeeds. If saving throws, for example
          // because another process claimed the role first, this process stays a plain worker and
          // retries on its next run.
          myProcess.setCoordinator(true);
          apiProcessRepository.saveAndFlush(myProcess);
          Application.setCoordinator(true);
        } catch (Exception e) {
          log.warn("Coordinator already exists");
        }
      }
    }
    // Also runs in the same call that just claimed the role. The cleanup uses processHeartbeat and
    // retries from configuration.
    if (Application.coordinator) {
      apiProcessRepository.removePotentiallyDeadWorkers(processHeartbeat);
      apiDocParsedRepository.updateAttemptCountsForDeadJobs(retries);
      apiScanJobRepository.updateAttemptCountsForDeadJobs(retries);
      apiJobQueueRepository.removeCompletelyFailedOrCompleteDocParsedJobs(retries);
      apiJobQueueRepository.removeCompletelyFailedOrCompleteUrlParsedJobs(retries);
      apiJobQueueRepository.resetDeadJobs();
    }
  }

  @PostConstruct
  private void postConstruct() {
    actualPostConstruct(applicationContext);
  }

  @Override
  public void setApplicationContext(@NotNull ApplicationContext applicationContext) throws BeansException {
    setApplicationContextInner(applicationContext);
  }
}
