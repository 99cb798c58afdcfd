/*
 * Uploads files to /api/v1/documents, waits until each scan is done, and checks the result. It
 * covers the findings per paragraph, the statistics, white list and watchword totals, the status
 * and list endpoints, and language detection. It also covers each binary format, rule switches
 * from a user attribute or a rules file, priority queues that keep jobs waiting, and the error
 * answers. Every test makes its own users, so the list endpoint shows only that test's documents.
 */
package com.calvitra.vtapi.scanning.docs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvitra.vtapi.ApiTestBase;
import com.calvitra.vtapi.jpa.repository.ApiDocParsedRepository;
import com.calvitra.vtapi.jpa.repository.ApiJobQueueRepository;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;

class DocumentScanTest extends ApiTestBase {

  /**
   * Three non-empty lines give three paragraphs and four sentences. The first line has one
   * passive, the noun discussion and the adverb quickly. The second has the phrase a
   * organisational and 24 words, and the third has 14 words. synergy occurs once in each of the
   * last two lines.
   */
  static final String TEXT = "The quarterly report was written by the finance team after a long discussion. She only quickly left the room.\n"
      + "\n"
      + "This is a organisational synergy that keeps going and going with many more words than anyone would ever want to read in one go.\n"
      + "Our synergy was a plan with twelve short words in it for the team.\n";

  @Autowired
  ApiDocParsedRepository apiDocParsedRepository;

  @Autowired
  ApiJobQueueRepository apiJobQueueRepository;

  @Test
  void textScanIsListedAndComesBackAnalysed() throws Exception {
    String key = newUser(Map.of());
    // With long at 10 words and very long at 20, the 24-word sentence counts as very long and the
    // 14-word one as long; the watchwords field is JSON with one entry, and whiteList is a JSON
    // array.
    Long id = submit(key, "notes.txt", TEXT.getBytes(StandardCharsets.UTF_8), Map.of("isTextScan", "true",
        "longSentenceWordCount", "10", "veryLongSentenceWordCount", "20",
        "watchwords", "{\"entries\": [{\"pattern\": \"synergy\", \"description\": \"jargon\", \"language\": \"en\"}]}",
        "whiteList", "[\"finance team\"]"));

    // The scan runs on a worker schedule, so the result is awaited; the title is the uploaded
    // filename.
    Map<?, ?> result = await(key, "/api/v1/documents/" + id, Map.class).getBody();
    assertEquals("notes.txt", result.get("title"));
    assertEquals("EN", result.get("languageDetected"));
    List<Map<?, ?>> paragraphs = list(result.get("paragraphs"));
    // The blank line between the first two lines does not produce an empty paragraph.
    assertEquals(3, paragraphs.size());

    Map<?, ?> first = paragraphs.get(0);
    assertEquals("written", list(first.get("passives")).get(0).get("verb"));
    // For the word discussion, the hidden verb reports discuss in its noun field.
    assertEquals("discuss", list(first.get("hiddenVerbs")).get(0).get("noun"));
    assertEquals(List.of("quickly"), list(first.get("adverbs")).stream().map(adverb -> adverb.get("text")).toList());
    Map<?, ?> second = paragraphs.get(1);
    assertEquals(1, list(second.get("veryLongSentences")).size());
    assertEquals("organisational", list(second.get("longWords")).get(0).get("text"));
    assertTrue(list(second.get("grammarIssues")).stream().anyMatch(issue -> "en-a-vs-an-a".equals(issue.get("ruleId"))));
    assertEquals(1, list(paragraphs.get(2).get("longSentences")).size());
    // A paragraph with no findings of a kind has that field null, not an empty list.
    assertNull(paragraphs.get(2).get("passives"));

    Map<?, ?> stats = (Map<?, ?>) result.get("stats");
    assertEquals(4, stats.get("sentenceCount"));
    assertEquals(1, stats.get("passiveSentenceCount"));
    assertNotNull(stats.get("fleschReadingLevel"));
    assertNotNull(stats.get("fleschKincaidGradeLevel"));
    assertNotNull(stats.get("lixReadabilityScore"));
    assertEquals(Map.of("finance team", 1), ((Map<?, ?>) result.get("whiteListResults")).get("wordsFound"));
    Map<?, ?> watchwords = (Map<?, ?>) result.get("watchwordResults");
    // Two occurrences: one synergy in each of the last two paragraphs.
    assertEquals(2, watchwords.get("totalOccurrences"));
    assertEquals(2, list(watchwords.get("dictionaryEntries")).get(0).get("occurrences"));
    assertEquals("synergy", list(second.get("watchwords")).get(0).get("pattern"));

    assertEquals(Map.of("status", "Complete"), get(key, "/api/v1/documents/" + id + "/status", Map.class).getBody());
    // The new user owns only this document, so the list holds exactly one id and name pair.
    assertEquals(List.of(Map.of("id", id.intValue(), "name", "notes.txt")), getList(key, "/api/v1/documents").getBody());

    // without the white list, the phrase's words count their real syllables
    String other = newUser(Map.of());
    Long plain = submit(other, "plain.txt", TEXT.getBytes(StandardCharsets.UTF_8), Map.of("isTextScan", "true"));
    Map<?, ?> plainStats = (Map<?, ?>) await(other, "/api/v1/documents/" + plain, Map.class).getBody().get("stats");
    Map<?, ?> withoutWhiteList = (Map<?, ?>) ((Map<?, ?>) result.get("whiteListResults")).get("statsWithoutWhiteList");
    // The first scan's statsWithoutWhiteList must equal the stats of the same text scanned with no
    // white list at all.
    assertEquals(plainStats.get("fleschKincaidGradeLevel"), withoutWhiteList.get("fleschKincaidGradeLevel"));
  }

  @Test
  void frenchTextIsDetectedAndGetsItsOwnPassives() throws Exception {
    String key = newUser(Map.of());
    // Two French sentences, each with a passive; the passive of the first sentence is expected on
    // écrit.
    String text = "Le rapport annuel est écrit par le directeur de la société chaque année au mois de mars.\n"
        + "La lettre a été envoyée hier matin par la poste avec tous les documents nécessaires.\n";
    Long id = submit(key, "lettre.txt", text.getBytes(StandardCharsets.UTF_8), Map.of("isTextScan", "true"));
    Map<?, ?> result = await(key, "/api/v1/documents/" + id, Map.class).getBody();
    assertEquals("FR", result.get("languageDetected"));
    assertEquals("écrit", list(list(result.get("paragraphs")).get(0).get("passives")).get(0).get("verb"));
  }

  @Test
  void eachDocumentFormatIsScannedByItsOwnScanner() throws Exception {
    String key = newUser(Map.of());
    Map<String, Long> ids = new LinkedHashMap<>();
    // Every format is submitted before any is awaited so the scans can run side by side; the
    // LinkedHashMap keeps that order for the failure messages.
    for (String format : List.of("docx", "doc", "pdf", "rtf")) {
      byte[] data = Files.readAllBytes(Path.of(getClass().getResource("/documents/sample." + format).toURI()));
      ids.put(format, submit(key, "sample." + format, data, Map.of()));
    }
    for (Map.Entry<String, Long> entry : ids.entrySet()) {
      Map<?, ?> result = await(key, "/api/v1/documents/" + entry.getValue(), Map.class).getBody();
      // Paragraph texts are joined with | so a sentence matches only if it lies within one
      // paragraph, and a failure shows the format and the full text.
      String texts = list(result.get("paragraphs")).stream().map(p -> (String) p.get("text")).collect(Collectors.joining("|"));
      assertTrue(texts.contains("The quarterly report was written by the finance team."), entry.getKey() + ": " + texts);
      assertTrue(texts.contains("Every invoice is checked twice."), entry.getKey() + ": " + texts);
      assertTrue(texts.contains("The budget was approved by the board."), entry.getKey() + ": " + texts);
      // Each sample must give the same four passive sentences, whatever its format.
      assertEquals(4, ((Map<?, ?>) result.get("stats")).get("passiveSentenceCount"), entry.getKey());
    }
  }

  @Test
  void rulesConfigOfTheUserOrOfTheConfiguredFileSwitchesRules() throws Exception {
    // As the assertions below show, -VT_ADVERB drops the adverbs and --MISC removes the
    // a-versus-an issue of the second paragraph. +UPPERCASE_SENTENCE_START flags the appended
    // lower-case line, and passives are left untouched.
    String key = newUser(Map.of("rules-config", "-VT_ADVERB\n--MISC\n+UPPERCASE_SENTENCE_START\n"));
    // TEXT ends with a newline, so the appended line becomes a fourth paragraph.
    Long id = submit(key, "a.txt", (TEXT + "this last line starts in lower case.").getBytes(StandardCharsets.UTF_8), Map.of("isTextScan", "true"));
    List<Map<?, ?>> paragraphs = list(await(key, "/api/v1/documents/" + id, Map.class).getBody().get("paragraphs"));
    Map<?, ?> first = paragraphs.get(0);
    assertNull(first.get("adverbs"));
    assertEquals(1, list(first.get("passives")).size());
    assertNull(paragraphs.get(1).get("grammarIssues"));
    assertEquals("UPPERCASE_SENTENCE_START", list(paragraphs.get(3).get("grammarIssues")).get(0).get("ruleId"));

    Path file = Files.createTempFile("rules", ".config");
    Files.writeString(file, "-VT_HIDDEN_VERB\n");
    // The property is set after the context has started, so the test expects the file path to be
    // read when the scan runs, for a user with no rules-config attribute of its own.
    System.setProperty("vtapi.languagetool.rules-config", file.toString());
    try {
      String other = newUser(Map.of());
      id = submit(other, "b.txt", TEXT.getBytes(StandardCharsets.UTF_8), Map.of("isTextScan", "true"));
      first = list(await(other, "/api/v1/documents/" + id, Map.class).getBody().get("paragraphs")).get(0);
      assertNull(first.get("hiddenVerbs"));
      assertEquals(1, list(first.get("adverbs")).size());
    } finally {
      // Cleared in finally so later tests in the same JVM run without the file.
      System.clearProperty("vtapi.languagetool.rules-config");
    }
  }

  @Test
  void priorityQueueAttributesChooseTheQueueAndAQueuedScanIsBusy() {
    // Jobs go to the queues named by these attributes; as the Queued status below shows, no worker
    // here takes from them, so the documents stay waiting.
    String key = newUser(Map.of("documentPriorityQueue", "held_docs", "txtPriorityQueue", "held_texts"));
    // A minimal RTF document.
    Long id = submit(key, "a.rtf", "{\\rtf1 Hello.\\par}".getBytes(StandardCharsets.UTF_8), Map.of());
    Long textId = submit(key, "a.txt", TEXT.getBytes(StandardCharsets.UTF_8), Map.of("isTextScan", "true"));
    assertEquals("held_docs", apiDocParsedRepository.findById(id).orElseThrow().getQueueName());
    assertEquals("held_texts", apiDocParsedRepository.findById(textId).orElseThrow().getQueueName());
    assertTrue(apiJobQueueRepository.findAll().stream().anyMatch(job -> job.getDocId() == textId && "held_texts".equals(job.getQueueName())));

    // A waiting scan reports Queued on its status path, while its result path answers 503 with a
    // Retry-After of 30 seconds.
    assertEquals(Map.of("status", "Queued"), get(key, "/api/v1/documents/" + id + "/status", Map.class).getBody());
    ResponseEntity<String> busy = get(key, "/api/v1/documents/" + id, String.class);
    assertEquals(503, busy.getStatusCode().value());
    assertEquals("30", busy.getHeaders().getFirst("Retry-After"));
  }

  @Test
  void errorPaths() throws Exception {
    String key = newUser(Map.of());
    // 100001 bytes is one over the 100000-byte limit set in ApiTestBase, so the upload is refused
    // with 413.
    assertEquals(413, submitForResponse(key, "big.txt", new byte[100001], Map.of()).getStatusCode().value());

    // An unknown extension is still accepted on upload; the failure shows up only once the scan
    // runs, as a 415 and a stored unsupported_doc_type code.
    Long id = submit(key, "notes.xyz", TEXT.getBytes(StandardCharsets.UTF_8), Map.of());
    assertEquals(415, await(key, "/api/v1/documents/" + id, String.class).getStatusCode().value());
    assertEquals("unsupported_doc_type", apiDocParsedRepository.findById(id).orElseThrow().getErrorCode());

    // An id with no document gives 404 on both paths, while a real document of another user gives
    // 403.
    assertEquals(404, get(key, "/api/v1/documents/999999999", String.class).getStatusCode().value());
    assertEquals(404, get(key, "/api/v1/documents/999999999/status", String.class).getStatusCode().value());
    String other = newUser(Map.of());
    assertEquals(403, get(other, "/api/v1/documents/" + id, String.class).getStatusCode().value());
    assertEquals(403, get(other, "/api/v1/documents/" + id + "/status", String.class).getStatusCode().value());
  }

  /**
   * An unchecked cast of a parsed JSON value; a missing field stays null, so callers see null
   * rather than an empty list.
   */
  @SuppressWarnings("unchecked")
  static List<Map<?, ?>> list(Object value) {
    return (List<Map<?, ?>>) value;
  }
}
