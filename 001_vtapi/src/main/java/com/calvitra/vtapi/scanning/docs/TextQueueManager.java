/*
 * When vtapi.worker.txt.enable is "true", Spring schedules manage on this bean at the configured
 * rate, and every run passes the text queue's name, manager limit and per-thread minute limit to
 * the shared QueueManager logic inside a transaction.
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

@Configuration
@ConditionalOnProperty(prefix = "vtapi.worker.txt", value = "enable", havingValue = "true", matchIfMissing = false)
@Component
@Slf4j
public class TextQueueManager extends QueueManager {
    @Value("${vtapi.scanning.txt.manager-limit}")
    int limit;
    @Value("${vtapi.scanning.txt.thread-max-minutes}")
    int maxMinutes;
    @Value("${vtapi.scanning.txt.queue-name:text_queue}")
    String queueName;

    /**
     * The initial delay equals the rate. Synchronized keeps two scheduled runs on this bean from
     * entering actualManage at once.
     */
    @Scheduled(initialDelayString = "${vtapi.scanning.txt.schedule-rate}", fixedRateString = "${vtapi.scanning.txt.schedule-rate}")
    @Transactional
    public synchronized void manage() {
        actualManage("Text", queueName, limit, maxMinutes);
    }
}
