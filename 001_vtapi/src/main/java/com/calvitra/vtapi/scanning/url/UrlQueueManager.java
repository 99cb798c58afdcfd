/*
 * Runs the URL scan queue on a schedule, and only when vtapi.worker.url.enable is set to true.
 * Each run passes the label "URL", the queue name, the manager limit and the thread time cap to
 * the inherited actualManage.
 */
package com.calvitra.vtapi.scanning.url;

import com.calvitra.vtapi.types.analysis.QueueManager;

import jakarta.transaction.Transactional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Configuration
@ConditionalOnProperty(prefix="vtapi.worker.url",value="enable", havingValue = "true",matchIfMissing = false)
@Component
@Transactional(rollbackOn = Exception.class)
@Slf4j
public class UrlQueueManager extends QueueManager {
	
	@Value("${vtapi.scanning.url.manager-limit}")
	int limit;

	@Value("${vtapi.scanning.url.thread-max-minutes}")
	int maxMinutes;

	@Value("${vtapi.scanning.url.queue-name:web_queue}")
	String queueName;

	/**
	 * The first run waits one full schedule-rate interval. Synchronized keeps two runs on this
	 * bean from overlapping.
	 */
	@Scheduled(
			initialDelayString="${vtapi.scanning.url.schedule-rate}",
			fixedRateString="${vtapi.scanning.url.schedule-rate}")
	synchronized public void manage() {
		actualManage("URL",queueName,limit,maxMinutes);
	}

}
