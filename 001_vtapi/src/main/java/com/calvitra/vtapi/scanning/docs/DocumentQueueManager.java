/*
 * Scheduled worker that periodically manages the document queue by passing its settings to
 * QueueManager.actualManage. The bean is created only when vtapi.worker.doc.enable is true; if the
 * property is missing, the worker stays off.
 */
package com.calvitra.vtapi.scanning.docs;

import com.calvitra.vtapi.types.analysis.QueueManager;

import jakarta.transaction.Transactional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Slf4j
@Configuration
@ConditionalOnProperty(
        prefix = "vtapi.worker.doc",
        value = "enable",
        havingValue = "true",
        matchIfMissing = false)
@Component
@Transactional(rollbackOn = {Exception.class})
public class DocumentQueueManager extends QueueManager {

    // Passed to actualManage as its limit. This property is required and has no default.
    @Value("${vtapi.scanning.doc.manager-limit}")
    int limit;

    // Passed on as the maxMinutes argument of actualManage.
    @Value("${vtapi.scanning.doc.thread-max-minutes}")
    int maxMinutes;

    // Uses the same property and default as DocumentController's docQueueName. So this manager
    // serves the queue that uploads go to, unless a user has documentPriorityQueue set.
    @Value("${vtapi.scanning.doc.queue-name:doc_queue}")
    String queueName;

    // Runs once per schedule-rate, with the first run after the same delay. synchronized stops two
    // runs on this instance from overlapping.
    @Scheduled(initialDelayString = "${vtapi.scanning.doc.schedule-rate}",
            fixedRateString = "${vtapi.scanning.doc.schedule-rate}")
    @Transactional
    public synchronized void manage() {
        super.actualManage("Document", queueName, limit, maxMinutes);
    }

}
