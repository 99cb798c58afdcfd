/*
 * Gives the scan controllers that extend it one shared set of Spring-injected dependencies: the
 * repositories for parsed documents, document data, scan jobs and the job queue, plus the user
 * service and the retry delay. The fields are protected so subclasses use them directly.
 * retrySeconds has no default in its @Value, so the vtapi.scanning.retry-seconds property must be
 * set or the context fails to start.
 */
package com.calvitra.vtapi.types.base;

import com.calvitra.vtapi.jpa.repository.ApiDocDataRepository;
import com.calvitra.vtapi.jpa.repository.ApiDocParsedRepository;
import com.calvitra.vtapi.jpa.repository.ApiJobQueueRepository;
import com.calvitra.vtapi.jpa.repository.ApiScanJobRepository;
import com.calvitra.vtapi.services.UserService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * Repositories, services and settings shared by the document and web scan controllers.
 */
public abstract class ScanningControllerBase {

    @Autowired
    protected ApiDocParsedRepository apiDocParsedRepository;

    @Autowired
    protected ApiDocDataRepository apiDocDataRepository;

    @Autowired
    protected ApiScanJobRepository apiScanJobRepository;

    @Autowired
    protected ApiJobQueueRepository apiJobQueueRepository;

    @Autowired
    protected UserService userService;

    /**
     * Seconds a client is told to wait before asking again for a scan that is not finished.
     */
    @Value("${vtapi.scanning.retry-seconds}")
    protected Integer retrySeconds;
}
