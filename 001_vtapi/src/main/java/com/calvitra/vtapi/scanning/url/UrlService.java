/*
 * Takes a queued job whose JSON holds a Scan, loads the matching ApiScanJob, and scans each web
 * URL in turn with the Analyser from the context. Statistics and whitelist results gather at scan,
 * page and paragraph level through a listener attached to each page's analysis. Once every page is
 * done, the pages and the result are saved and the queue row is deleted. reshedule, fail and
 * restorePotentiallyDeadOrFailedJobs handle jobs that threw or were left behind.
 */
package com.calvitra.vtapi.scanning.url;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.calvitra.vtapi.analysis.languagetool.Analyser;
import com.calvitra.vtapi.analysis.languagetool.Analysis;
import com.calvitra.vtapi.analysis.languagetool.AnalysisListener;
import com.calvitra.vtapi.analysis.languagetool.LanguageStats;
import com.calvitra.vtapi.analysis.languagetool.LanguageToolContext;
import com.calvitra.vtapi.analysis.languagetool.WhiteListListener;
import com.calvitra.vtapi.config.Constants;
import com.calvitra.vtapi.jpa.entity.ApiJobQueue;
import com.calvitra.vtapi.jpa.entity.ApiPage;
import com.calvitra.vtapi.jpa.entity.ApiScanJob;
import com.calvitra.vtapi.jpa.repository.ApiJobQueueRepository;
import com.calvitra.vtapi.jpa.repository.ApiPageRepository;
import com.calvitra.vtapi.jpa.repository.ApiScanJobRepository;
import com.calvitra.vtapi.jpa.repository.ApiUserRepository;
import com.calvitra.vtapi.services.JobService;
import com.calvitra.vtapi.services.UserService;
import com.calvitra.vtapi.types.analysis.Context;
import com.calvitra.vtapi.types.dto.Paragraph;
import com.calvitra.vtapi.types.dto.Scan;
import com.calvitra.vtapi.types.dto.ScanSummary;
import com.calvitra.vtapi.types.dto.WebUrl;
import com.calvitra.vtapi.types.dto.WriterSettings;
import com.calvitra.vtapi.types.exceptions.InterruptLongJobException;
import com.calvitra.vtapi.utils.CommonUtils;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.orm.ObjectOptimisticLockingFailureException;
import org.springframework.stereotype.Service;

/**
 * Runs web scan jobs taken from the queue: fetches each page, analyses its text, saves the pages
 * and the scan's result, and handles retry or failure of a job.
 */
@Service
@Slf4j
public class UrlService {
    @Autowired
    ApiScanJobRepository apiScanJobRepository;
    @Autowired
    ApiPageRepository apiPageRepository;
    @Autowired
    ApiJobQueueRepository apiJobQueueRepository;
    @Autowired
    ApiUserRepository apiUserRepository;
    @Autowired
    JobService jobService;
    @Autowired
    UserService userService;
    /**
     * Upper limit on the attempts per scan, read from the vtapi.scanning.retries property.
     */
    @Value("${vtapi.scanning.retries}")
    Integer retries;
    @Autowired
    Environment environment;

    /**
     * Each context gets its own Analyser, which is reused for every page that context scans.
     */
    public Context createContext() {
        return LanguageToolContext.builder().urlService(this).analyser(new Analyser()).build();
    }

    /**
     * Returns without saving, and leaves the job row in place, when the scan is already completed
     * or the worker was interrupted.
     */
    public void process(Context context, ApiJobQueue job) throws JsonProcessingException, InterruptedException {
        final LanguageToolContext languageToolContext = (LanguageToolContext) context;
        // The queue row carries the request as JSON, which is deserialized afresh on every
        // attempt.
        final Scan scan = CommonUtils.getInstance().getObjectMapper().readValue(job.getJob(), Scan.class);
        final ApiScanJob apiScanJob = apiScanJobRepository.findById(job.getDocId()).orElse(null);
        assert apiScanJob != null;
        if (apiScanJob.getCompleted() != null) {
            log.warn("Ignoring complete web scan: {}, {}", job, apiScanJob.getId());
            return;
        }
        WriterSettings writerSettings = scan.getScanSettings();
        if (writerSettings == null) writerSettings = Constants.getInstance().getDefaultWriterSettings();
        // orElseThrow makes a scan whose user no longer exists fail with NoSuchElementException
        // before any page is fetched.
        final String rulesConfig = userService.getAttribute(apiUserRepository.findById(apiScanJob.getUserId()).orElseThrow(), "rules-config");

        // These two gather results across every page of the scan, while scanPage gives each page
        // its own.
        final LanguageStats scanStats = new LanguageStats(writerSettings);
        final WhiteListListener scanWhiteListListener = new WhiteListListener();
        final List<ApiPage> pages = new ArrayList<>();
        int urlsSuccessful = 0;
        try {
            for (WebUrl webUrl : scan.getWebUrls()) {
                ApiPage page = scanPage(languageToolContext, webUrl, writerSettings, rulesConfig, scanStats, scanWhiteListListener);
                page.setScanJobId(apiScanJob.getId());
                pages.add(page);
                // A page with an error still counts in urlsScanned. For example, 5 URLs with 1
                // failing give 5 scanned and 4 successful.
                if (page.getErrorCode() == null) {
                    urlsSuccessful++;
                }
            }
        } catch (InterruptLongJobException exception) {
            log.warn("This worker thread for web scan {} was interrupted!", apiScanJob.getId());
            return;
        }
        // This check covers an interruption flagged on the context that did not surface as an
        // exception.
        if (context.getInterrupted()) {
            log.warn("This worker thread for web scan {} was interrupted!", apiScanJob.getId());
            return;
        }

        scan.setStats(scanStats.toSentenceStats());
        scan.setUrlsScanned(pages.size());
        scan.setUrlsSuccesful(urlsSuccessful);
        scan.setWhiteListResults(scanWhiteListListener.toWhiteList(scanStats));
        // Pages are saved before the job is marked completed, and the queue row is deleted only
        // after the flush, so a failure before that point leaves the job queued.
        apiPageRepository.saveAll(pages);
        apiScanJob.setJsonResult(scan);
        apiScanJob.setWhitelistResults(scan.getWhiteListResults());
        // started records when the job was taken from the queue.
        apiScanJob.setStarted(job.getTaken());
        apiScanJob.setCompleted(new Timestamp(System.currentTimeMillis()));
        apiScanJobRepository.save(apiScanJob);
        apiScanJobRepository.flush();
        apiJobQueueRepository.delete(job);
        log.info("Done scanning {} web pages of scan {}", pages.size(), apiScanJob.getId());
    }

    /**
     * Fetches one page and analyses its title and block texts. A page that cannot be fetched, or
     * has no text, keeps an error code and message instead.
     */
    private ApiPage scanPage(LanguageToolContext context, WebUrl webUrl, WriterSettings writerSettings, String rulesConfig,
                             LanguageStats scanStats, WhiteListListener scanWhiteListListener) throws InterruptLongJobException {
        String url = webUrl.getUrl();
        if (!Constants.WEBSITE_SCHEME_PATTERN.matcher(url).matches()) {
            url = "http://" + url;
        }
        ApiPage page = ApiPage.builder().webUrlId(webUrl.getId()).url(url).build();

        final Analyser analyser = context.getAnalyser();
        // The same Analyser serves every page, so it is set up again for each page before its
        // analysis is read.
        analyser.setup(writerSettings);
        final Analysis analysis = analyser.getAnalysis();
        final LanguageStats pageStats = new LanguageStats(writerSettings);
        final LanguageStats paragraphStats = new LanguageStats(writerSettings);
        // Runs once per paragraph. It first checks for an interruption, which can abort the whole
        // scan, then gives the paragraph the stats gathered since the previous one and resets
        // them.
        final AnalysisListener analysisListener = new AnalysisListener() {
            @Override
            public void newParagraph(Paragraph paragraph) throws InterruptLongJobException {
                context.handleInterruption();
                paragraph.setStats(paragraphStats.toSentenceStats());
                paragraphStats.reset();
            }
        };
        // The page and paragraph stats are new for each page, while scanStats is the instance
        // passed in and shared by all pages.
        analysisListener.registerStats("scan", scanStats);
        analysisListener.registerStats("page", pageStats);
        analysisListener.registerStats("paragraph", paragraphStats);
        analysis.setAnalysisListener(analysisListener);
        final WhiteListListener pageWhiteListListener = new WhiteListListener();
        // Two whitelist listeners are attached: one for this page's results and the scan's shared
        // one.
        analysis.getWhiteListListeners().add(pageWhiteListListener);
        analysis.getWhiteListListeners().add(scanWhiteListListener);

        try {
            Document document = Jsoup.connect(url).get();
            page.setTitle(document.title());
            List<String> texts = new ArrayList<>();
            texts.add(document.title());
            for (Element element : document.body().getAllElements()) {
                // Only leaf blocks are taken. In a div holding two p elements, the div is skipped
                // and each p is analysed once, so nested text is not counted twice; text() still
                // includes inline children.
                if (element.isBlock() && element.children().stream().noneMatch(Element::isBlock)) {
                    texts.add(element.text());
                }
            }
            // The title is analysed first, and blank texts are skipped.
            for (String text : texts) {
                if (!text.isBlank()) {
                    analyser.prepareText(text);
                }
            }
            // When no paragraph was added, for example because every text was blank, the page
            // returns with the no-content error before complete runs.
            if (analysis.getParagraphs().isEmpty()) {
                page.setErrorCode(Constants.NO_CONTENT_CODE);
                page.setErrorMessage(Constants.NO_CONTENT_MESSAGE);
                return page;
            }
            analyser.complete(environment, rulesConfig, null, Constants.URL_SOURCE_NAME);
        } catch (IOException exception) {
            // This catches both a failed fetch and an IOException from the analyser. The page
            // keeps the exception's text, and the scan moves on to the next URL.
            log.warn("Problem scanning web page {}", url, exception);
            page.setErrorCode(Constants.SERVER_ERROR);
            page.setErrorMessage(exception.toString());
            return page;
        }
        // Runs after complete, once all findings are on the paragraphs, so the lists it nulls are
        // final.
        analysis.fixParagraphsForWriter();
        page.setParagraphs(analysis.getParagraphs());
        page.setStats(pageStats.toSentenceStats());
        page.setWhitelistResults(pageWhiteListListener.toWhiteList(pageStats));
        page.setLanguageDetected(analysis.getLanguageDetected());
        return page;
    }

    /**
     * Attempts never rise above retries; while retries remain the scan is cleared for another run,
     * else it is completed with the error.
     */
    void restoreFailedScan(ApiScanJob apiScanJob, Exception exception) {
        // With retries at 3, attempts 1 becomes 2 and the scan is cleared for another run.
        // Attempts 2 becomes 3, which is no longer below 3, so the scan is completed with the
        // exception's text.
        if (apiScanJob.getAttempts() < retries) apiScanJob.setAttempts(apiScanJob.getAttempts() + 1);
        if (apiScanJob.getAttempts() < retries) {
            apiScanJob.setStarted(null);
            apiScanJob.setErrorCode(null);
            apiScanJob.setErrorMessage(null);
        } else {
            apiScanJob.setErrorCode(Constants.SERVER_ERROR);
            apiScanJob.setErrorMessage(exception.toString());
            apiScanJob.setCompleted(new Timestamp(System.currentTimeMillis()));
        }
        // Saved and flushed at once, so the attempt count is stored before the caller changes the
        // queue.
        apiScanJobRepository.saveAndFlush(apiScanJob);
    }

    // requeues up to RESTORE_LIMIT incomplete scans; returns false as soon as one of them fails
    public boolean restorePotentiallyDeadOrFailedJobs() {
        // The repository chooses which scans qualify, given the retry limit.
        final List<ApiScanJob> apiScanJobs = apiScanJobRepository.findAllIncompleteScansEligibleForRestart(retries);
        for (int i = 0; i < Constants.RESTORE_LIMIT && i < apiScanJobs.size(); i++) {
            ApiScanJob apiScanJob = apiScanJobs.get(i);
            try {
                // Each new queue row rebuilds the job from the stored request JSON, under the
                // scan's queue name and id.
                apiJobQueueRepository.save(ApiJobQueue.builder()
                        .queueName(apiScanJob.getQueueName())
                        .docId(apiScanJob.getId())
                        .job(CommonUtils.getInstance().getObjectMapper().writeValueAsString(apiScanJob.getJsonRequest()))
                        .build());
            } catch (ObjectOptimisticLockingFailureException exception) {
                // An optimistic-lock conflict is taken to mean another process already requeued
                // the scan; the remaining scans wait for a later call.
                log.warn("Web scan {} restored to queue from other process", apiScanJob.getId(), exception);
                return false;
            } catch (Exception exception) {
                log.warn("Problem detected web scan updating {}, continuing...", apiScanJob.getId(), exception);
                return false;
            }
        }
        return true;
    }

    /**
     * Records when the failed run began, then lets restoreFailedScan decide. While attempts
     * remain, the same queue row is reset through jobService and saved to run again; otherwise it
     * is removed.
     */
    public void reshedule(ApiJobQueue job, Exception exception) {
        ApiScanJob apiScanJob = apiScanJobRepository.findById(job.getDocId()).orElse(null);
        assert apiScanJob != null;
        // restoreFailedScan clears this again when a retry remains.
        apiScanJob.setStarted(job.getTaken());
        restoreFailedScan(apiScanJob, exception);
        if (apiScanJob.getAttempts() < retries) {
            jobService.resetJob(job);
            apiJobQueueRepository.save(job);
        } else {
            apiJobQueueRepository.delete(job);
        }
        apiJobQueueRepository.flush();
    }

    /**
     * Ends the scan at once, whatever attempts remain. The stored message is getMessage(), which
     * can be null.
     */
    public void fail(ApiJobQueue job, Exception exception) {
        ApiScanJob apiScanJob = apiScanJobRepository.findById(job.getDocId()).orElse(null);
        assert apiScanJob != null;
        apiScanJob.setStarted(job.getTaken());
        apiScanJob.setErrorCode(Constants.SERVER_ERROR);
        apiScanJob.setErrorMessage(exception.getMessage());
        apiScanJob.setCompleted(new Timestamp(System.currentTimeMillis()));
        apiScanJobRepository.saveAndFlush(apiScanJob);
        apiJobQueueRepository.delete(job);
        apiJobQueueRepository.flush();
    }

    /**
     * The summary shows the result once one exists, and otherwise the original request.
     */
    public ScanSummary convertScanToScanSummary(ApiScanJob scanJob) {
        return ScanSummary.builder()
                .id(scanJob.getId())
                .created(scanJob.getCreated())
                .completed(scanJob.getCompleted())
                .scan(scanJob.getJsonResult() != null ? scanJob.getJsonResult() : scanJob.getJsonRequest())
                .build();
    }
}
