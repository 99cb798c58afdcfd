/*
 * Serves fixed HTML pages from a JDK HttpServer on a free loopback port, started before and
 * stopped after each test, and submits web scans of them as JSON to /api/v1/webscans. The first
 * test scans four addresses: one without a scheme, one with no text and one missing. It then
 * checks the combined jsonResult and each page's own result. The second test keeps a scan waiting
 * on an unread queue, then fails it through UrlService and expects a 500 and the job row gone.
 */
package com.calvitra.vtapi.scanning.url;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvitra.vtapi.ApiTestBase;
import com.calvitra.vtapi.jpa.entity.ApiJobQueue;
import com.calvitra.vtapi.jpa.repository.ApiJobQueueRepository;
import com.calvitra.vtapi.jpa.repository.ApiPageRepository;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * Web scans of pages this test serves on the loopback address.
 */
class WebScanTest extends ApiTestBase {

  /**
   * /one gives four paragraphs (its title, the heading, the p text with the bold word joined in,
   * and the list item) with two passives. /two gives its title and one div with one passive.
   * /empty has no text, and any other path answers 404.
   */
  static final Map<String, String> PAGES = Map.of(
      "/one", "<html><head><title>First page</title></head><body><h1>Welcome</h1>"
          + "<p>The plan was written by our team. It <b>quickly</b> explains the next steps.</p>"
          + "<ul><li>Each invoice is checked twice.</li></ul></body></html>",
      "/two", "<html><head><title>Second page</title></head><body><div>The second page was made for testing.</div></body></html>",
      "/empty", "<html><head></head><body><div> </div></body></html>");

  /**
   * Recreated for every test, so each test gets its own port.
   */
  HttpServer server;
  String site;

  @Autowired
  ApiPageRepository apiPageRepository;

  @Autowired
  ApiJobQueueRepository apiJobQueueRepository;

  @Autowired
  UrlService urlService;

  @BeforeEach
  void serve() throws Exception {
    // Port 0 picks a free port, and a backlog of 0 uses the system default.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String page = PAGES.get(exchange.getRequestURI().getPath());
      byte[] body = (page == null ? "not found" : page).getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
      // The body length is sent up front, so the response goes out with a fixed Content-Length.
      exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    site = "127.0.0.1:" + server.getAddress().getPort();
  }

  @AfterEach
  void stop() {
    server.stop(0);
  }

  DocumentContext submit(String key, String... urls) {
    HttpHeaders headers = headers(key);
    headers.setContentType(MediaType.APPLICATION_JSON);
    // Each URL becomes one {"url": ...} object in the webUrls array, in the order given.
    String webUrls = String.join(",", List.of(urls).stream().map(url -> "{\"url\": \"" + url + "\"}").toList());
    ResponseEntity<String> response = rest.postForEntity("/api/v1/webscans",
        new HttpEntity<>("{\"title\": \"site\", \"webUrls\": [" + webUrls + "]}", headers), String.class);
    // The answer body is the failure message, and the parsed document gives the scan id and the
    // ids given to each URL in order.
    assertEquals(200, response.getStatusCode().value(), response.getBody());
    return JsonPath.parse(response.getBody());
  }

  @Test
  void scanOfTwoPagesComesBackAnalysedPageByPage() throws Exception {
    String key = newUser(Map.of());
    DocumentContext scan = submit(key, "http://" + site + "/one", site + "/two", "http://" + site + "/empty", "http://" + site + "/missing");
    long id = scan.read("$.id", Long.class);
    // JsonPath hands back small numbers as Integer, so each id goes through Number to become a
    // Long.
    List<Long> pageIds = scan.read("$.webUrls[*].id", List.class).stream().map(n -> ((Number) n).longValue()).toList();

    DocumentContext result = JsonPath.parse(await(key, "/api/v1/webscans/" + id, String.class).getBody());
    assertEquals(4, result.read("$.jsonResult.urlsScanned", Integer.class));
    // Only /one and /two succeed; /empty and /missing count as scanned but not as successful.
    assertEquals(2, result.read("$.jsonResult.urlsSuccesful", Integer.class));
    // Two passives from /one plus one from /two give 3.
    assertEquals(3, result.read("$.jsonResult.stats.passiveSentenceCount", Integer.class));
    // No white list was sent, so its total is 0.
    assertEquals(0, result.read("$.jsonResult.whiteListResults.totalOccurrences", Integer.class));
    assertTrue(getList(key, "/api/v1/webscans").getBody().stream().anyMatch(summary -> ((Number) summary.get("id")).longValue() == id));

    DocumentContext first = JsonPath.parse(get(key, "/api/v1/webscans/" + id + "/webUrls/" + pageIds.get(0), String.class).getBody());
    assertEquals("First page", first.read("$.title"));
    assertEquals("EN", first.read("$.languageDetected"));
    // The page title becomes the first paragraph, and the text of the bold tag stays inside its
    // paragraph.
    assertEquals(List.of("First page", "Welcome", "The plan was written by our team. It quickly explains the next steps.",
        "Each invoice is checked twice."), first.read("$.paragraphs[*].text"));
    assertEquals("written", first.read("$.paragraphs[2].passives[0].verb"));
    assertEquals("quickly", first.read("$.paragraphs[2].adverbs[0].text"));
    assertEquals(2, first.read("$.stats.passiveSentenceCount", Integer.class));

    DocumentContext second = JsonPath.parse(get(key, "/api/v1/webscans/" + id + "/webUrls/" + pageIds.get(1), String.class).getBody());
    assertEquals("http://" + site + "/two", second.read("$.url"));
    // Index 1, because the title is paragraph 0.
    assertEquals("made", second.read("$.paragraphs[1].passives[0].verb"));

    // A page with no text answers 415 and stores no_context; the page the server answered with 404
    // also answers 415.
    assertEquals(415, get(key, "/api/v1/webscans/" + id + "/webUrls/" + pageIds.get(2), String.class).getStatusCode().value());
    assertEquals("no_context", apiPageRepository.findByWebUrlIdAndScanJobId(pageIds.get(2), id).orElseThrow().getErrorCode());
    assertEquals(415, get(key, "/api/v1/webscans/" + id + "/webUrls/" + pageIds.get(3), String.class).getStatusCode().value());

    // An unknown scan, a page under an unknown scan and an unknown page of a real scan all give
    // 404; a real scan of another user gives 403.
    assertEquals(404, get(key, "/api/v1/webscans/999999999", String.class).getStatusCode().value());
    assertEquals(404, get(key, "/api/v1/webscans/999999999/webUrls/1", String.class).getStatusCode().value());
    assertEquals(404, get(key, "/api/v1/webscans/" + id + "/webUrls/999999999", String.class).getStatusCode().value());
    String other = newUser(Map.of());
    assertEquals(403, get(other, "/api/v1/webscans/" + id, String.class).getStatusCode().value());
    assertEquals(403, get(other, "/api/v1/webscans/" + id + "/webUrls/" + pageIds.get(0), String.class).getStatusCode().value());
  }

  @Test
  void pendingScanIsBusyAndAFailedScanIsAnError() {
    // No worker here reads held_web, so the scan stays pending until the test fails it.
    String key = newUser(Map.of("urlPriorityQueue", "held_web"));
    DocumentContext scan = submit(key, "http://" + site + "/one");
    long id = scan.read("$.id", Long.class);
    long pageId = scan.read("$.webUrls[0].id", Long.class);

    assertEquals(503, get(key, "/api/v1/webscans/" + id, String.class).getStatusCode().value());
    ResponseEntity<String> page = get(key, "/api/v1/webscans/" + id + "/webUrls/" + pageId, String.class);
    assertEquals(503, page.getStatusCode().value());
    assertEquals("30", page.getHeaders().getFirst("Retry-After"));

    // The queue row for a web scan holds the scan id in its docId.
    ApiJobQueue job = apiJobQueueRepository.findAll().stream().filter(j -> j.getDocId() == id).findFirst().orElseThrow();
    assertEquals("held_web", job.getQueueName());
    // Calls the failure path directly, as a worker would on an exception; afterwards the scan
    // answers 500, and the job row, looked up by itemid, is gone.
    urlService.fail(job, new IllegalStateException("broken"));
    assertEquals(500, get(key, "/api/v1/webscans/" + id, String.class).getStatusCode().value());
    assertTrue(apiJobQueueRepository.findById(job.getItemid()).isEmpty());
  }
}
