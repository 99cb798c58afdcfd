/*
 * Lazily built singleton holding configuration paths read from system properties with built-in
 * defaults, a shared Jackson mapper, and a process identity made of a machine id and a process id.
 * Construction resolves the ApiDocData repository through Application.getBean, runs an OS command
 * to fingerprint the machine and hashes the current pid, so the first getInstance call pays that
 * cost. reportQueueError uses the mapper and repository to decode a failed queue item and log its
 * details between BEGIN and END lines. setupLoggingContext tags the thread's later log lines with
 * the job.
 */
package com.calvitra.vtapi.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.calvitra.vtapi.Application;
import com.calvitra.vtapi.jpa.entity.ApiDocData;
import com.calvitra.vtapi.jpa.entity.ApiJobQueue;
import com.calvitra.vtapi.jpa.repository.ApiDocDataRepository;
import com.calvitra.vtapi.types.dto.DocJob;
import com.calvitra.vtapi.types.dto.Scan;

import java.io.IOException;
import java.util.Scanner;
import java.util.UUID;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.slf4j.MDC;

@Slf4j
public class CommonUtils {

  private static CommonUtils instance = null;

  private final ApiDocDataRepository apiDocDataRepository = Application.getBean(ApiDocDataRepository.class);

  @Getter
  private final String rulesPath;

  @Getter
  private final String apiDocsPath;

  @Getter
  private final String srxPath;

  @Getter
  private final String ngramsPath;

  @Getter
  private final String glyphPath;

  @Getter
  private final String bidiMirroringPath;

  @Getter
  private final String machineId;
  @Getter
  private final String processId;

  @Getter
  private final String internalRulePath;

  /**
   * Built by a field initializer, so it is ready before the constructor body runs.
   */
  @Getter
  ObjectMapper objectMapper = setupObjectMapper();

  /**
   * Each property is read once here, so changing a system property afterwards does not affect the
   * instance.
   */
  private CommonUtils() {
    rulesPath = System.getProperty("vtapi.rules-path", "/opt/calvitra/apiResources/custom-grammar.xml");
    apiDocsPath = System.getProperty("vtapi.api-docs-path", "/swagger-ui/index.html");
    srxPath = System.getProperty("vtapi.srx-path", "/opt/calvitra/apiResources/custom-srx.xml");
    ngramsPath = System.getProperty("vtapi.ngrams-path", "/opt/calvitra/apiResources/ngrams");
    glyphPath = System.getProperty("vtapi.glyph-path", "/org/apache/pdfbox/resources/glyphlist/additional.txt");
    bidiMirroringPath = System.getProperty("vtapi.bidi-mirroring-path", "/org/apache/pdfbox/resources/text/BidiMirroring.txt");
    internalRulePath = System.getProperty("vtapi.internal-rule-path", "/analysis/languagetool");
    machineId = determineMachineId();
    processId = determineProcessId();
  }

  public static synchronized CommonUtils getInstance() {
    if( instance == null ) {
      instance = new CommonUtils();
    }
    return instance;
  }

  public void setupLoggingContext( String source, ApiJobQueue job ) {
    // Stored in this thread's MDC under apiContext as source, item id and doc id joined by commas,
    // e.g. "Document,12,34". It stays until removed, so the thread's later log lines carry it.
    MDC.put("apiContext", String.format("%s,%d,%d", source, job.getItemid(), job.getDocId()));
  }

  /**
   * Parsing problems are logged and swallowed, so bad job JSON does not stop the report. For a
   * source other than Document or URL, only the header lines and null detail lines appear.
   */
  public void reportQueueError( String source, Throwable e, ApiJobQueue job ) {
    DocJob docJob = null;
    Scan scan = null;
    ApiDocData apiDocData = null;
    log.error("Job {}, Doc/Scan {}, exception BEGIN", job.getItemid(), job.getDocId());
    log.error("Job {}, Doc/Scan {},source = {}", job.getItemid(), job.getDocId(), source);
    log.error("Job {}, Doc/Scan {},trace = ", job.getItemid(), job.getDocId(), e);
    try {
      // Only Document jobs also load the stored document, using the doc id inside the job JSON
      // rather than the queue row's doc id.
      if( source.equals("Document") ) {
        docJob = objectMapper.readValue(job.getJob(), DocJob.class);
        apiDocData = apiDocDataRepository.findById(docJob.getDocId()).orElse(null);
      } else if( source.equals("URL") ) {
        scan = objectMapper.readValue(job.getJob(), Scan.class);
      }
    } catch( Exception ex ) {
      log.error("Problem reading doc job data: ", ex);
    }
    log.error("Job {} Doc/Scan {}, docJob = {}", job.getItemid(), job.getDocId(),
      ( docJob == null ? null :
        String.format("%s, %s, %s, %s", docJob.getDocId(), docJob.getTask(), docJob.getUserId(), docJob.getDictId())));
    log.error("Job {} Doc/Scan {}, scan = {}", job.getItemid(), job.getDocId(),
      ( scan == null ? null : String.format("%s, %s", scan.getId(), scan.getWebUrls())));
    if( source.equals("Document") ) {
      log.error("Job {}, Doc/Scan {}, apiDocData = {}", job.getItemid(), job.getDocId(), apiDocData == null ? null : apiDocData.getId());
    }
    // Logged for every source, so URL jobs show null here.
    log.error("Job {}, Doc/Scan {}, name = {}", job.getItemid(), job.getDocId(), apiDocData == null ? null : apiDocData.getName());
    log.error("Job {}, Doc/Scan {}, userId = {}", job.getItemid(), job.getDocId(), apiDocData == null ? null : apiDocData.getUserId());
    log.error("Job {}, Doc/Scan {}, exception END", job.getItemid(), job.getDocId());
  }

  public final ObjectMapper setupObjectMapper() {
    ObjectMapper mapper = new ObjectMapper();
    // Registers any Jackson modules found on the classpath, e.g. for java.time types.
    mapper.findAndRegisterModules();
    mapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
    // Empty JSON strings and empty arrays bound to object types become null instead of failing.
    mapper.enable(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT);
    mapper.enable(DeserializationFeature.ACCEPT_EMPTY_ARRAY_AS_NULL_OBJECT);
    return mapper;
  }

  // Hashes a hardware/OS identifier; falls back to a random UUID when none is available
  private String determineMachineId() {
    String os = System.getProperty("os.name").toLowerCase();
    String uuid = UUID.randomUUID().toString();
    String s = null;
    try {
      if( os.contains("win") ) {
        s = executeCommand("wmic csproduct get UUID");
      } else if( os.contains("mac") ) {
        s = executeCommand("system_profiler SPHardwareDataType");
      } else if( os.contains("nix") || os.contains("nux") ) {
        s = executeCommand("cat /etc/machine-id");
      }
      if( s != null && !s.isEmpty() ) {
        // A name-based (MD5, version 3) UUID, stable for identical command output. Empty output
        // keeps the random UUID.
        uuid = UUID.nameUUIDFromBytes(s.getBytes()).toString();
      }
    } catch( IOException e ) {
      log.trace("Problem getting unique machine identifier", e);
    }
    return uuid;
  }
  private String determineProcessId() {
    // The same pid always yields the same name-based UUID.
    return UUID.nameUUIDFromBytes(Long.toString(ProcessHandle.current().pid()).getBytes()).toString();
  }

  public String getGlobalId() {
    // Form is machineId:processId, two UUIDs joined by a colon.
    return machineId + ":" + processId;
  }

  /**
   * Runtime.exec splits cmd on whitespace, so arguments cannot contain quoted spaces.
   */
  public String executeCommand( String cmd ) throws IOException {
    Process process = Runtime.getRuntime().exec(cmd);
    // The \A delimiter makes the whole output a single token, and no output gives an empty string.
    // The process is destroyed once its output has been read.
    try( Scanner s = new Scanner(process.getInputStream()).useDelimiter("\\A") ) {
      return s.hasNext() ? s.next() : "";
    } finally {
      process.destroy();
    }
  }
}
