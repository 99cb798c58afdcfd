/*
 * Runs queued document-scan jobs. process reads the job's DocJob JSON, sets up the context's
 * Analyser with the writer settings (or the defaults), and attaches listeners for whole-scan
 * stats, per-paragraph stats and whitelist hits. It then loads the parsed record and the raw
 * document, and scanDocument feeds the document through a reader chosen by file extension.
 * saveScan then stores the results on the ApiDocParsed record and deletes the raw data and the job
 * row. Failed jobs go to reshedule (counted retries via restoreFailedScan) or to fail (completed
 * at once with an error), and restorePotentiallyDeadOrFailedJobs requeues incomplete scans in
 * bounded batches.
 */
package com.calvitra.vtapi.scanning.docs;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.calvitra.vtapi.analysis.languagetool.Analyser;
import com.calvitra.vtapi.analysis.languagetool.Analysis;
import com.calvitra.vtapi.analysis.languagetool.AnalysisListener;
import com.calvitra.vtapi.analysis.languagetool.LanguageStats;
import com.calvitra.vtapi.analysis.languagetool.LanguageToolContext;
import com.calvitra.vtapi.analysis.languagetool.WhiteListListener;
import com.calvitra.vtapi.config.Constants;
import com.calvitra.vtapi.formats.doc.DOCUtils;
import com.calvitra.vtapi.formats.docx.DocXUtils;
import com.calvitra.vtapi.formats.pdf.PDFUtils;
import com.calvitra.vtapi.formats.rtf.RTFUtils;
import com.calvitra.vtapi.jpa.entity.ApiDocData;
import com.calvitra.vtapi.jpa.entity.ApiDocParsed;
import com.calvitra.vtapi.jpa.entity.ApiJobQueue;
import com.calvitra.vtapi.jpa.repository.ApiDocDataRepository;
import com.calvitra.vtapi.jpa.repository.ApiDocParsedRepository;
import com.calvitra.vtapi.jpa.repository.ApiJobQueueRepository;
import com.calvitra.vtapi.jpa.repository.ApiUserRepository;
import com.calvitra.vtapi.services.JobService;
import com.calvitra.vtapi.services.UserService;
import com.calvitra.vtapi.types.analysis.Context;
import com.calvitra.vtapi.types.dto.DocIdName;
import com.calvitra.vtapi.types.dto.DocJob;
import com.calvitra.vtapi.types.dto.Paragraph;
import com.calvitra.vtapi.types.dto.WatchWordResults;
import com.calvitra.vtapi.types.dto.WhiteList;
import com.calvitra.vtapi.types.dto.WriterSettings;
import com.calvitra.vtapi.types.exceptions.InterruptLongJobException;
import com.calvitra.vtapi.utils.CommonUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.text.BadLocationException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FilenameUtils;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.orm.ObjectOptimisticLockingFailureException;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class DocumentService {
    @Autowired
    ApiDocDataRepository apiDocDataRepository;
    @Autowired
    ApiDocParsedRepository apiDocParsedRepository;
    @Autowired
    ApiJobQueueRepository apiJobQueueRepository;
    @Autowired
    ApiUserRepository apiUserRepository;
    @Autowired
    JobService jobService;
    @Autowired
    UserService userService;
    /**
     * Upper bound on attempts: it is passed to the restart query and compared against ApiDocParsed
     * attempts in restoreFailedScan and reshedule.
     */
    @Value("${vtapi.scanning.retries}")
    Integer retries;
    @Value("${vtapi.scanning.doc.queue-name:doc_queue}")
    String queueName;
    @Autowired
    Environment environment;

    /**
     * Each call builds a new Analyser and gives it a back-reference to this service.
     */
    public Context createContext() {
        return LanguageToolContext.builder().documentService(this).analyser(new Analyser()).build();
    }

    /**
     * Falls back to 1 when the worker has no counter; the value is only used in log lines.
     */
    public Integer getNumberRunningWorkers(Context context) {
        int running = 1;
        if (context.getWorker().getWorkers() != null) running = context.getWorker().getWorkers().get();
        return running;
    }

    public void process(Context context, ApiJobQueue job) throws JsonProcessingException, InterruptedException {
        final LanguageToolContext languageToolContext = (LanguageToolContext)context;
        // The queue row carries the job as JSON, and a malformed payload propagates out as
        // JsonProcessingException.
        final DocJob docJob = CommonUtils.getInstance().getObjectMapper().readValue(job.getJob(), DocJob.class);
        assert docJob != null;
        WriterSettings writerSettings = docJob.getScanSettings();
        if (writerSettings == null) writerSettings = Constants.getInstance().getDefaultWriterSettings();

        final Analyser analyser = languageToolContext.getAnalyser();
        analyser.setup(writerSettings);

        final Analysis analysis = analyser.getAnalysis();
        analysis.reset();

        // stats
        final LanguageStats scanStats = new LanguageStats(writerSettings);
        final LanguageStats paragraphStats = new LanguageStats(writerSettings);

        // listeners
        final AnalysisListener analysisListener = new AnalysisListener() {
            @Override
            public void newParagraph(Paragraph paragraph) throws InterruptLongJobException {
                context.handleInterruption();
                paragraph.setStats(paragraphStats.toSentenceStats());
                paragraphStats.reset();
            }
        };
        analysisListener.registerStats("scan", scanStats);
        analysisListener.registerStats("paragraph", paragraphStats);
        analysis.setAnalysisListener(analysisListener);

        final WhiteListListener whiteListListener = new WhiteListListener();
        analysis.getWhiteListListeners().add(whiteListListener);

        // doc to scan
        ApiDocParsed apiDocParsed = apiDocParsedRepository.findById(docJob.getDocId()).orElse(null);
        assert apiDocParsed != null;
        // An already completed record returns without saving or deleting anything, so the job row
        // is left as it is.
        if (apiDocParsed.getCompleted() != null) {
            log.warn("Ignoring complete document scan: {}, {}", job, apiDocParsed);
            return;
        }
        // Missing raw data likewise returns without touching the job or the parsed record.
        final ApiDocData apiDocData = apiDocDataRepository.findById(docJob.getDocId()).orElse(null);
        if (apiDocData == null) {
            log.warn("Ignoring document scan with no doc data: {}", docJob);
            return;
        }

        log.info("[{}] About to scan {}", getNumberRunningWorkers(context), apiDocData.getName());
        try {
            scanDocument(analyser, apiDocData);
        } catch (InterruptLongJobException exception) {
            log.warn("This worker thread for {} was interrupted!", apiDocData.getName());
            return;
        }
        // Checked again after the scan so that an interruption flagged once scanning has finished
        // still skips saving.
        if (context.getInterrupted()) {
            log.warn("This worker thread for {} was interrupted!", apiDocData.getName());
            return;
        }
        // The whitelist result is derived from the whole-scan stats, not the per-paragraph ones.
        saveScan(analyser, job, apiDocData, apiDocParsed, writerSettings, scanStats, whiteListListener.toWhiteList(scanStats));
        log.info("[{}] Done scanning {}", getNumberRunningWorkers(context), apiDocData.getName());
    }

    private void scanDocument(Analyser analyser, ApiDocData apiDocData) throws InterruptLongJobException {
        final Analysis analysis = analyser.getAnalysis();
        try {
            String extension = FilenameUtils.getExtension(apiDocData.getName());
            assert extension != null;
            // Lower-casing makes the dispatch case-insensitive: "Report.PDF" gives "pdf" and goes
            // to PDFUtils.
            extension = extension.toLowerCase();
            switch (extension) {
                case "docx", "docm" -> DocXUtils.getInstance().scanDocument(analyser, apiDocData.getData());
                case "rtf" -> RTFUtils.getInstance().scanDocument(analyser, apiDocData.getData());
                case "pdf" -> PDFUtils.getInstance().scanDocument(analyser, apiDocData.getData());
                case "doc" -> DOCUtils.getInstance().scanDocument(analyser, apiDocData.getData());
                case "txt" -> {
                    // Text files are decoded as UTF-8 and split on any line break (\R). Each
                    // non-blank line is prepared as its own piece of text, so "a\r\n\r\nb" yields
                    // two calls.
                    for (String line : new String(apiDocData.getData(), StandardCharsets.UTF_8).split("\\R")) {
                        if (!line.isBlank()) analyser.prepareText(line);
                    }
                }
                // Thrown here and caught below, so an unknown extension becomes error code
                // unsupported_doc_type and complete is never called.
                default ->
                        throw new IOException(String.format("Unsupported file type \"%s\" for file \"%s\"", extension, apiDocData.getName()));
            }
            // Analysis is finished with the owning user's "rules-config" attribute. If the user
            // row is missing, requireNonNull throws an exception that is not caught here and
            // leaves process.
            analyser.complete(environment, userService.getAttribute(Objects.requireNonNull(apiUserRepository.findById(apiDocData.getUserId()).orElse(null)), "rules-config"), extension, "Document");
        } catch (IOException ex) {
            log.error("Problem processing document", ex);
            analysis.setErrorCode("unsupported_doc_type");
            analysis.setErrorMessage(ex.getMessage());
        } catch (BadLocationException | Docx4JException ex) {
            log.error("Problem processing document", ex);
            analysis.setErrorCode("server_error");
            analysis.setErrorMessage(ex.toString());
        } catch (InterruptLongJobException e) {
            // Rethrown so that process can tell an interruption apart from a document error and
            // skip saving.
            throw e;
        }
    }

    private void saveScan(Analyser analyser, ApiJobQueue job, ApiDocData apiDocData, ApiDocParsed apiDocParsed, WriterSettings writerSettings, LanguageStats scanStats, WhiteList whiteList) {
        final Analysis analysis = analyser.getAnalysis();

        // Paragraphs and dictionary hits are post-processed first, because the fields read below
        // come from their results.
        analysis.fixParagraphsForWriter();
        analysis.processDictionaryHits();

        apiDocParsed.setStats(scanStats.toSentenceStats());
        apiDocParsed.setScanSettings(writerSettings);
        apiDocParsed.setWhitelistResults(whiteList);
        apiDocParsed.setLanguageDetected(analysis.getLanguageDetected());
        apiDocParsed.setParagraphs(analysis.getParagraphs());
        // Watch-word entries are held as a map of maps, and the inner values are flattened into
        // one list for the stored results.
        apiDocParsed.setDictionaryResults(WatchWordResults.builder()
                .dictionaryEntries((ArrayList) analysis.getWatchWordEntries().values().stream()
                        .map(Map::values)
                        .flatMap(Collection::stream)
                        .collect(Collectors.toList()))
                .totalOccurrences(analysis.getWatchWordCount())
                .build());
        apiDocParsed.setCompleted(new Timestamp(System.currentTimeMillis()));
        apiDocParsed.setErrorCode(analysis.getErrorCode());
        apiDocParsed.setErrorMessage(analysis.getErrorMessage());
        apiDocParsed.setStarted(job.getTaken());
        apiDocParsed.setParagraphs(analysis.getParagraphs());
        // The parsed record is saved and flushed before the raw data and the job row are deleted.
        apiDocParsedRepository.save(apiDocParsed);
        apiDocParsedRepository.flush();
        apiDocDataRepository.delete(apiDocData);
        apiJobQueueRepository.delete(job);
    }

    /**
     * Attempts never rise above retries. With retries 3, attempts 1 becomes 2 and the record is
     * cleared for another run. Attempts 2 becomes 3 and the record is completed with the error.
     */
    void restoreFailedScan(ApiDocParsed apiDocParsed, Exception exception) {
        if (apiDocParsed.getAttempts() < retries) apiDocParsed.setAttempts(apiDocParsed.getAttempts() + 1);
        // Clearing started and the error fields returns the record to a not-yet-run state.
        if (apiDocParsed.getAttempts() < retries) {
            apiDocParsed.setStarted(null);
            apiDocParsed.setErrorCode(null);
            apiDocParsed.setErrorMessage(null);
        } else {
            apiDocParsed.setErrorCode("server_error");
            apiDocParsed.setErrorMessage(exception.toString());
            apiDocParsed.setCompleted(new Timestamp(System.currentTimeMillis()));
        }
        apiDocParsedRepository.saveAndFlush(apiDocParsed);
    }

    // requeues up to RESTORE_LIMIT incomplete scans; returns false as soon as one of them fails
    public boolean restorePotentiallyDeadOrFailedJobs() {
        final List<ApiDocParsed> apiDocParseds = apiDocParsedRepository.findAllIncompleteScansEligibleForRestart(retries);
        int i=0;
        // At most RESTORE_LIMIT jobs are requeued per call. Any failure returns at once, so later
        // entries wait for the next call. Because every failure returns, i cannot stall.
        while (i < Constants.RESTORE_LIMIT && i < apiDocParseds.size()) {
            ApiDocParsed apiDocParsed = apiDocParseds.get(i);
            try {
                // Rebuilds the same payload shape that process reads: a "parse" task with the
                // document id and the stored scan settings.
                DocJob docJob = DocJob.builder()
                        .task("parse")
                        .userId(apiDocParsed.getUserId())
                        .docId(apiDocParsed.getId())
                        .scanSettings(apiDocParsed.getScanSettings())
                        .build();
                ApiJobQueue scanJob = ApiJobQueue.builder()
                        .queueName(apiDocParsed.getQueueName())
                        .docId(apiDocParsed.getId())
                        .job(CommonUtils.getInstance().getObjectMapper().writeValueAsString(docJob))
                        .build();
                apiJobQueueRepository.save(scanJob);
                i++;
            } catch (ObjectOptimisticLockingFailureException exception) {
                // An optimistic-lock failure is taken as another process having already requeued
                // this document.
                log.warn("Document {} restored to queue from other process", apiDocParsed.getId(), exception);
                return false;
            } catch (JsonProcessingException exception) {
                log.warn("JSON exception with trying to restore document {} to queue", apiDocParsed.getId(), exception);
                return false;
            } catch (Exception exception) {
                log.warn("Problem detected document/text scan updating {}, continuing...", apiDocParsed.getId(), exception);
                return false;
            }
        }
        return true;
    }

    /**
     * Stores the job's taken time, then counts the attempt. With retries 3 and attempts 1,
     * attempts becomes 2: the job is reset through JobService and saved for another run. With
     * attempts 2, attempts becomes 3: the record is completed with server_error and the job row is
     * deleted.
     */
    public void reshedule(ApiJobQueue job, Exception exception) {
        ApiDocParsed apiDocParsed = apiDocParsedRepository.findById(job.getDocId()).orElse(null);
        assert apiDocParsed != null;
        apiDocParsed.setStarted(job.getTaken());
        restoreFailedScan(apiDocParsed, exception);
        if (apiDocParsed.getAttempts() < retries) {
            jobService.resetJob(job);
            apiJobQueueRepository.save(job);
        } else {
            apiJobQueueRepository.delete(job);
        }
        apiJobQueueRepository.flush();
    }

    /**
     * Ends the scan at once without counting attempts. It stores exception.getMessage(), whereas
     * restoreFailedScan stores exception.toString().
     */
    public void fail(ApiJobQueue job, Exception exception) {
        ApiDocParsed apiDocParsed = apiDocParsedRepository.findById(job.getDocId()).orElse(null);
        assert apiDocParsed != null;
        apiDocParsed.setStarted(job.getTaken());
        apiDocParsed.setErrorCode("server_error");
        apiDocParsed.setErrorMessage(exception.getMessage());
        apiDocParsed.setCompleted(new Timestamp(System.currentTimeMillis()));
        apiDocParsedRepository.saveAndFlush(apiDocParsed);
        apiJobQueueRepository.delete(job);
        apiJobQueueRepository.flush();
    }

    /**
     * Only the id and name are copied into the DTO.
     */
    public DocIdName convertDocParseToDocIdName(ApiDocParsed docParsed) {
        return DocIdName.builder().id(docParsed.getId()).name(docParsed.getName()).build();
    }

}
