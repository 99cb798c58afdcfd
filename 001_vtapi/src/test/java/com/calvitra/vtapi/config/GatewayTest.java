/*
 * Checks the gateway in front of the API: the root page and API docs, the open health and info
 * endpoints, the API-key requirement on all other paths, and that each request is recorded and
 * counted against the user's per-minute throttle.
 */
package com.calvitra.vtapi.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvitra.vtapi.ApiTestBase;
import com.calvitra.vtapi.jpa.entity.ApiRequest;
import com.calvitra.vtapi.jpa.repository.ApiRequestRepository;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;

class GatewayTest extends ApiTestBase {

  @Autowired
  ApiRequestRepository apiRequestRepository;

  @Test
  void rootLeadsToTheApiDocsAndHealthAndInfoNeedNoKey() {
    ResponseEntity<String> root = rest.getForEntity("/", String.class);
    assertEquals(200, root.getStatusCode().value());
    // The root answers 200 with the Swagger UI page, and the generated OpenAPI document lists the
    // web scan path.
    assertTrue(root.getBody().contains("Swagger UI"));
    assertTrue(rest.getForEntity("/v3/api-docs", String.class).getBody().contains("/api/v1/webscans"));
    // Health returns only the bare status, with no component details.
    assertEquals("{\"status\":\"UP\"}", rest.getForEntity("/actuator/health", String.class).getBody());
    assertEquals(200, rest.getForEntity("/actuator/info", String.class).getStatusCode().value());
  }

  @Test
  void everyOtherPathNeedsTheKeyOfAUser() {
    // No header, an unknown key and a valid key are tried in turn; only the last gets through.
    assertEquals(403, rest.getForEntity("/api/v1/documents", String.class).getStatusCode().value());
    assertEquals(403, get("no-such-key", "/api/v1/documents", String.class).getStatusCode().value());
    assertEquals(200, get(newUser(Map.of()), "/api/v1/documents", String.class).getStatusCode().value());
  }

  @Test
  void requestsAreRecordedAndThrottledPerMinute() {
    // A throttlePerMin of 2 sets this user's limit.
    String key = newUser(Map.of("throttlePerMin", "2"));
    Long userId = apiUserRepository.findByApiKey(key).orElseThrow().getId();
    assertEquals(200, get(key, "/api/v1/webscans", String.class).getStatusCode().value());
    // Filters by user because the shared database holds requests from every test.
    List<ApiRequest> requests = apiRequestRepository.findAll().stream().filter(r -> userId.equals(r.getUserId())).toList();
    assertEquals(1, requests.size());
    assertEquals("/api/v1/webscans", requests.get(0).getRequest());
    // Both started and completed are set once a request has finished.
    assertNotNull(requests.get(0).getStarted());
    assertNotNull(requests.get(0).getCompleted());

    // one request still running leaves room for this one; a second does not
    for (int i = 0; i < 1; i++) {
      // A saved row with a started time but no completed time stands for a request still in
      // progress.
      apiRequestRepository.save(ApiRequest.builder().userId(userId).request("/running").started(new Timestamp(System.currentTimeMillis())).build());
    }
    assertEquals(200, get(key, "/api/v1/webscans", String.class).getStatusCode().value());
    apiRequestRepository.save(ApiRequest.builder().userId(userId).request("/running").started(new Timestamp(System.currentTimeMillis())).build());
    ResponseEntity<String> busy = get(key, "/api/v1/webscans", String.class);
    assertEquals(503, busy.getStatusCode().value());
    // Retry-After is given in whole seconds; the test only requires at least 58, close to a full
    // minute.
    assertTrue(Integer.parseInt(busy.getHeaders().getFirst("Retry-After")) >= 58);
  }
}
