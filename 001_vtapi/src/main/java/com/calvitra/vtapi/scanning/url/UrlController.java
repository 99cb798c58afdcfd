/*
 * Serves the web-scan REST API: it lists the caller's scans, returns one scan or one page result,
 * and accepts new scans. A submission is stored as an ApiScanJob, then as an ApiJobQueue row
 * carrying the serialized request under the same queue name. Both read endpoints first check that
 * the job belongs to the current user, and answer status 503 with the job itself while it has not
 * completed. The scan and queue repositories, userService and retrySeconds come from
 * ScanningControllerBase.
 */
package com.calvitra.vtapi.scanning.url;

import com.calvitra.vtapi.config.Constants;
import com.calvitra.vtapi.jpa.entity.ApiJobQueue;
import com.calvitra.vtapi.jpa.entity.ApiPage;
import com.calvitra.vtapi.jpa.entity.ApiScanJob;
import com.calvitra.vtapi.jpa.entity.ApiUser;
import com.calvitra.vtapi.jpa.repository.ApiPageRepository;
import com.calvitra.vtapi.types.base.ScanningControllerBase;
import com.calvitra.vtapi.types.dto.Page;
import com.calvitra.vtapi.types.dto.Scan;
import com.calvitra.vtapi.types.dto.ScanSummary;
import com.calvitra.vtapi.types.dto.WebUrl;
import com.calvitra.vtapi.utils.CommonUtils;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.transaction.Transactional;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping("/api/v1/webscans")
@Slf4j
public class UrlController extends ScanningControllerBase {

	/**
	 * Page results are looked up by the pair of web URL id and scan job id.
	 */
	@Autowired
	ApiPageRepository apiPageRepository;
	
	@Autowired 
	UrlService urlService;
	
	/**
	 * Falls back to web_queue when the property is absent; a per-user attribute can still override
	 * it in submit.
	 */
	@Value("${vtapi.scanning.url.queue-name:web_queue}")
	String urlQueueName;
	
	@Transactional
	@GetMapping()
	public List<ScanSummary> retrieveAll() {
		
		// Only the caller's jobs are listed, each mapped through urlService; a user with no jobs
		// gets an empty list.
		return apiScanJobRepository.findAllByUserId(userService.getUser().getId())
				.stream()
				.map(s->urlService.convertScanToScanSummary(s))
				.collect(Collectors.toList());
	}

	@Transactional
	@GetMapping("{scanId}")
	public Object retrieve(@PathVariable("scanId") Long scanId, HttpServletResponse response) {

		// An unknown scan id ends here with 404 before any ownership or state check.
		ApiScanJob scanJob = apiScanJobRepository.findById(scanId)
					.orElseThrow(()-> new ResponseStatusException(HttpStatus.NOT_FOUND,"No such web scan id "+scanId));
		
		// Ownership is checked before the job's error or completion state is read into the
		// response.
		if(scanJob.getUserId()!= userService.getUser().getId().longValue()) {
			throw new ResponseStatusException(HttpStatus.FORBIDDEN, "Thwarted attempt to access scan results from scan id "+scanId);
		}
		// A stored error code takes precedence over completion, so a failed job gives 500 with its
		// stored code and message.
		if (scanJob.getErrorCode() != null) {
			throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, String.format("URL Scan for id '%d' returned with error code '%s' and message '%s'", scanId, scanJob.getErrorCode(),scanJob.getErrorMessage() ));
		} else if(scanJob.getCompleted()==null) {
			response.setStatus(503);
			return scanJob;
		}
		return apiScanJobRepository.findById(scanId);
	}

	@Transactional
	@GetMapping("{scanId}/webUrls/{webUrlId}")
	public Object retrieve(@PathVariable("scanId") Long scanId, @PathVariable("webUrlId") Long webUrlId, HttpServletResponse response) {

		ApiScanJob scanJob = apiScanJobRepository.findById(scanId).orElseThrow(()->
		    new ResponseStatusException(HttpStatus.NOT_FOUND, "No such web page scan id "+scanId));
		
		if(scanJob.getUserId()!= userService.getUser().getId().longValue()) {
			throw new ResponseStatusException(HttpStatus.FORBIDDEN, "Thwarted attempt to access scan results from scan id "+scanId);
		}
		if(scanJob.getCompleted()==null) {
			response.setStatus(503);
			// For example, a retrySeconds of 30 yields the header value "30".
			response.setHeader("Retry-After",String.format("%d",retrySeconds));
			return scanJob;
		}
		// Only reached once the scan has completed; a web URL id not in this scan gives 404.
		ApiPage apiPage = apiPageRepository.findByWebUrlIdAndScanJobId(webUrlId, scanId)
				.orElseThrow(()-> new ResponseStatusException(HttpStatus.NOT_FOUND, "No such web page scan url id "+webUrlId));		
		// A page that recorded its own error gives 415 instead of a Page body.
		if (apiPage.getErrorCode() != null) {
			throw new ResponseStatusException(HttpStatus.UNSUPPORTED_MEDIA_TYPE, String.format("Scan for web page scan url id %d returned with error code '%s' and message '%s'", webUrlId, apiPage.getErrorCode(),apiPage.getErrorMessage()));
		}
		
		return Page.builder()
				.errorCode(apiPage.getErrorCode())
				.errorMessage(apiPage.getErrorMessage())
				.stats(apiPage.getStats())
				.whiteListResults(apiPage.getWhitelistResults())
				.languageDetected(apiPage.getLanguageDetected())
				.title(apiPage.getTitle())
				.url(apiPage.getUrl())
				.paragraphs(apiPage.getParagraphs())
				.webUrlId(apiPage.getWebUrlId())
				.paragraphs(apiPage.getParagraphs())
				.build();
	}	
		
	/**
	 * Rolling back on any Exception means an IOException from JSON serialization also undoes the
	 * job row saved earlier.
	 */
	@Transactional(rollbackOn = Exception.class)
	@PostMapping()
	public Object submit(@RequestBody Scan scan) throws IOException {

		// Ids are assigned before saving so they are part of both the stored jsonRequest and the
		// queued payload.
		scan.setCrawlId(apiScanJobRepository.nextId());
		scan.setAnalysisId(apiScanJobRepository.nextId());
		
		for(WebUrl webUrl : scan.getWebUrls() ) {
			webUrl.setId(apiScanJobRepository.nextId());
		}
		
		if(scan.getScanSettings()==null) {
			scan.setScanSettings(Constants.getInstance().getDefaultWriterSettings());
		}
		ApiUser user = userService.getUser();
		// A user attribute named urlPriorityQueue routes this user's scans to another queue.
		String queueName = userService.getAttribute(user, "urlPriorityQueue");
		
		if(queueName == null) { queueName = this.urlQueueName; };
		
		Long id = apiScanJobRepository.nextId();
		
		ApiScanJob apiScanJob = ApiScanJob.builder()
			.id(id)
			.attempts(0)
			.userId(user.getId())
			.queueName(queueName)
			.jsonRequest(scan)
			.scanSettings(scan.getScanSettings())
			.created(new Timestamp(System.currentTimeMillis()))
			.build();
		
		apiScanJobRepository.save(apiScanJob);
		// The job id is copied into the request before it is serialized, so the queued JSON
		// carries it.
		scan.setId(apiScanJob.getId());
		
		ApiJobQueue queue = ApiJobQueue.builder()
				.queueName(queueName)
				.job(CommonUtils.getInstance().getObjectMapper().writeValueAsString(scan))
				.docId(id)
				.build();
		
		apiJobQueueRepository.save(queue);
		
		// The caller gets its request back with the crawl, analysis, URL and job ids filled in.
		return scan;
	}
}
