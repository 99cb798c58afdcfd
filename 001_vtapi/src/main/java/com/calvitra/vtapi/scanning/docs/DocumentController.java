package com.calvitra.vtapi.scanning.docs;

import com.calvitra.vtapi.config.Constants;
import com.calvitra.vtapi.jpa.entity.ApiDocData;
import com.calvitra.vtapi.jpa.entity.ApiDocParsed;
import com.calvitra.vtapi.jpa.entity.ApiJobQueue;
import com.calvitra.vtapi.jpa.entity.ApiUser;
import com.calvitra.vtapi.types.base.ScanningControllerBase;
import com.calvitra.vtapi.types.dto.DocIdName;
import com.calvitra.vtapi.types.dto.DocJob;
import com.calvitra.vtapi.types.dto.DocumentStatus;
import com.calvitra.vtapi.types.dto.ParsedDoc;
import com.calvitra.vtapi.types.dto.WatchWordSettings;
import com.calvitra.vtapi.types.dto.WriterSettings;
import com.calvitra.vtapi.utils.CommonUtils;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.transaction.Transactional;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.server.ResponseStatusException;

/**
 * Every single-document endpoint returns 404 before 403: existence is checked first, then
 * ownership against the current user.
 */
@RestController
@RequestMapping("/api/v1/documents")
@Slf4j
public class DocumentController extends ScanningControllerBase {

    /**
     * Status is derived only from completed being set, so failed scans also report Complete.
     */
    private static final String COMPLETE_STATUS = "Complete";
    private static final String QUEUED_STATUS = "Queued";
    private static final String NOT_FOUND = "No such document scan id ";

    /**
     * Limit in bytes, checked against the multipart size before the bytes are read.
     */
    @Value("${vtapi.scanning.doc.max-file-size}")
    Integer maxFileSize;

    /**
     * The property and default match DocumentQueueManager.queueName, so by default the producer
     * and consumer use the same queue.
     */
    @Value("${vtapi.scanning.doc.queue-name:doc_queue}")
    String docQueueName;

    @Value("${vtapi.scanning.txt.queue-name:text_queue}")
    String txtQueueName;

    @Autowired
    DocumentService documentService;

    /**
     * Retrieves all document scan records for the authenticated user.
     *
     * <p>Queries {@code doc_parsed} for all records where {@code user_id} matches
     * the authenticated user, mapping each to a lightweight {@link DocIdName}.
     * Full paragraph data is not included — use
     * {@link #retrieve(Long, HttpServletResponse)} for complete results.</p>
     *
     * @return list of document IDs and names; empty list if none
     */
    @Transactional
    @GetMapping
    public List<DocIdName> retrieveAll() {
        // No ownership check is needed because the query is already filtered by the caller's user
        // id.
        return apiDocParsedRepository.findAllByUserId(userService.getUser().getId())
                .stream().map(s -> documentService.convertDocParseToDocIdName(s)).collect(Collectors.toList());
    }

    /**
     * Returns the current processing status of a document scan.
     *
     * <p>Looks up the document scan record by {@code docId} and returns an HTTP 404
     * if no record exists.</p>
     *
     * <p>Returns a {@link DocumentStatus} containing {@code "Complete"} if the document
     * has finished processing, or {@code "Queued"} if it is still waiting.</p>
     *
     * @param docId scan ID returned from the submit endpoint
     * @return {@link DocumentStatus} wrapped in {@link ResponseEntity} HTTP 200
     * @throws ResponseStatusException HTTP 404 if no matching scan exists
     * @throws ResponseStatusException HTTP 403 if caller does not own the scan
     */
    @Transactional
    @GetMapping("/{docId}/status")
    public ResponseEntity<DocumentStatus> getDocumentScanStatus(@PathVariable("docId") Long docId) {

        ApiDocParsed docParsed = apiDocParsedRepository.findById(docId).orElseThrow(() ->
                new ResponseStatusException(HttpStatus.NOT_FOUND, NOT_FOUND + docId));

        if (docParsed.getUserId() != userService.getUser().getId()) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN,
                    "thwarted attempt to access document status from scan id " + docId);
        }

        // The error code is ignored here; a scan that failed still reads as Complete.
        String documentStatus = docParsed.getCompleted() != null ? COMPLETE_STATUS : QUEUED_STATUS;

        return ResponseEntity.ok(new DocumentStatus(documentStatus));
    }

    /**
     * Retrieves complete document scan results for the given {@code docId}.
     *
     * <p>Looks up the {@code doc_parsed} record, enforces ownership, and errors
     * appropriately if processing is incomplete or the scan failed.</p>
     *
     * @param docId    the scan ID
     * @param response the servlet response — sets {@code Retry-After} header before 503
     * @return {@link ParsedDoc} containing paragraphs, stats, and watchword results
     * @throws ResponseStatusException HTTP 404 if no matching scan exists
     * @throws ResponseStatusException HTTP 403 if caller does not own the scan
     * @throws ResponseStatusException HTTP 503 if still queued; {@code Retry-After} header set
     * @throws ResponseStatusException HTTP 415 if failed with {@code unsupported_doc_type}
     * @throws ResponseStatusException HTTP 500 if failed for any other reason
     */
    @Transactional
    @GetMapping("{docId}")
    public Object retrieve(@PathVariable("docId") Long docId, HttpServletResponse response) {
        ApiDocParsed docParsed = apiDocParsedRepository.findById(docId).orElseThrow(() ->
                new ResponseStatusException(HttpStatus.NOT_FOUND, NOT_FOUND + docId));

        if (docParsed.getUserId() != userService.getUser().getId()) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN,
                    "thwarted attempt to access document results from scan id " + docId);
        }

        // A null completed means the scan is queued or in progress. The header is set before
        // throwing so it appears on the 503 response.
        if (docParsed.getCompleted() == null) {
            response.setHeader("Retry-After", String.format("%d", retrySeconds));
            throw new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE, "Document scan service is busy");
        }

        // Only unsupported_doc_type maps to 415; every other error code gives 500.
        if (docParsed.getErrorCode() != null) {
            throw new ResponseStatusException(
                    docParsed.getErrorCode().equals("unsupported_doc_type") ?
                            HttpStatus.UNSUPPORTED_MEDIA_TYPE : HttpStatus.INTERNAL_SERVER_ERROR,
                    String.format("Scan for document id '%d' returned with error code '%s' and message '%s'",
                            docId, docParsed.getErrorCode(), docParsed.getErrorMessage()));
        }

        // The error fields are always null at this point, because a non-null code has already
        // thrown.
        return ParsedDoc.builder()
                .id(docParsed.getId())
                .title(docParsed.getName())
                .created(docParsed.getCreated())
                .completed(docParsed.getCompleted())
                .paragraphs(docParsed.getParagraphs())
                .stats(docParsed.getStats())
                .errorCode(docParsed.getErrorCode())
                .errorMessage(docParsed.getErrorMessage())
                .scanSettings(docParsed.getScanSettings())
                .whiteListResults(docParsed.getWhitelistResults())
                .languageDetected(docParsed.getLanguageDetected())
                .watchwordResults(docParsed.getDictionaryResults())
                .build();
    }

    /**
     * Accepts a document or plain text file upload and enqueues it for analysis.
     *
     * <p>Extracts tunable parameters ({@code longSentenceWordCount},
     * {@code veryLongSentenceWordCount}, {@code watchwords}, {@code whiteList}) from
     * the multipart form body. {@code watchwords} is expected to be a JSON string matching
     * {@link WatchWordSettings} and {@code whiteList} a JSON array.</p>
     *
     * <p>Stores the raw bytes in {@link ApiDocData}, the scan settings in
     * {@link ApiDocParsed} and a job in the selected queue, all within the same
     * transaction. Parsing is done asynchronously by the queue workers.</p>
     *
     * @param file                   the uploaded document or text file (max {@code maxFileSize} bytes)
     * @param longSentenceWordCount  sentence length above which a sentence is "long" (default 25)
     * @param veryLongSentenceWordCount sentence length above which a sentence is "very long" (default 30)
     * @param watchwordsAsString     JSON string of {@link WatchWordSettings}, or {@code "[]"}
     * @param whiteListAsString      JSON string of the readability whitelist, or {@code "[]"}
     * @param isTextScan             whether the upload goes to the text queue instead of the document queue
     * @return list containing the {@link DocJob} that was enqueued
     * @throws ResponseStatusException HTTP 413 if the file exceeds {@code maxFileSize}
     * @throws IOException if the file bytes cannot be read
     */
    @Transactional(rollbackOn = Exception.class)
    @PostMapping(consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public List<DocJob> submit(@RequestParam("file") MultipartFile file,
                               @RequestParam(value = "longSentenceWordCount", required = false, defaultValue = Constants.LONG_SENTENCE_WORD_COUNT_AS_STRING)
                                   int longSentenceWordCount,
                               @RequestParam(value = "veryLongSentenceWordCount", required = false, defaultValue = Constants.VERY_LONG_SENTENCE_WORD_COUNT_AS_STRING)
                                   int veryLongSentenceWordCount,
                               @RequestParam(value = "watchwords", required = false, defaultValue = "[]")
                                   String watchwordsAsString,
                               @RequestParam(value = "whiteList", required = false, defaultValue = "[]")
                                   String whiteListAsString,
                               @RequestParam(value = "isTextScan", required = false, defaultValue = "false")
                                        boolean isTextScan) throws IOException {

        // The size check comes before JSON parsing and any database write, so oversized uploads
        // store nothing.
        if (file.getSize() > maxFileSize) {
            throw new ResponseStatusException(HttpStatus.PAYLOAD_TOO_LARGE,
                    String.format("File size exceeds the allowed limit of %d bytes", maxFileSize));
        }

        // Invalid JSON makes readValue throw, which rolls the transaction back before anything is
        // saved.
        WriterSettings settings = WriterSettings.builder()
                .longSentenceWordCount(longSentenceWordCount)
                .veryLongSentenceWordCount(veryLongSentenceWordCount)
                .watchwordList(CommonUtils.getInstance().getObjectMapper().readValue
                        (watchwordsAsString, WatchWordSettings.class))
                .readabilityWhiteList(CommonUtils.getInstance().getObjectMapper()
                        .readValue(whiteListAsString, List.class))
                .build();

        // Language codes are upper-cased so workers see one case regardless of input.
        if (settings.getWatchwordList() != null) {
            settings.getWatchwordList().getEntries().stream().forEach(d -> {
                if (d.getLanguage() != null) {
                    d.setLanguage(d.getLanguage().toUpperCase());
                }
            });
        }

        ApiUser user = userService.getUser();

        // A per-user attribute overrides the queue; when it is null, the configured default
        // applies.
        String queueName = userService.getAttribute(user,
                isTextScan ? "txtPriorityQueue" : "documentPriorityQueue");

        if (queueName == null) {
            queueName = isTextScan ? txtQueueName : docQueueName;
        }

        // One id is shared by ApiDocData, ApiDocParsed and the queue job, which is what the
        // cleanup and restart queries join on.
        Long id = apiScanJobRepository.nextId();

        ApiDocData apiDocData = ApiDocData.builder()
                .userId(user.getId())
                .name(file.getOriginalFilename())
                .data(file.getBytes())
                .id(id)
                .build();

        apiDocDataRepository.save(apiDocData);

        // attempts starts at 0; the restart and dead-job queries compare it against the retry
        // limit.
        ApiDocParsed docParsed = ApiDocParsed.builder()
                .userId(user.getId())
                .queueName(queueName)
                .name(file.getOriginalFilename())
                .created(new Timestamp(System.currentTimeMillis()))
                .scanSettings(settings)
                .id(id)
                .attempts(0)
                .build();

        apiDocParsedRepository.save(docParsed);

        DocJob docJob = DocJob.builder()
                .task("parse")
                .userId(user.getId())
                .docId(id)
                .scanSettings(settings)
                .build();

        // docId links the job to doc_parsed for the cleanup, restart and dead-job queries.
        ApiJobQueue queue = ApiJobQueue.builder()
                .queueName(queueName)
                .job(CommonUtils.getInstance().getObjectMapper().writeValueAsString(docJob))
                .docId(id)
                .build();

        // All three saves share one transaction with rollback on any exception, so a document
        // never exists without its job.
        apiJobQueueRepository.save(queue);

        return Collections.singletonList(docJob);

    }
}
