/*
 * Starts the whole application on a random port with short scanning schedules. It gives subclasses
 * helpers to create users, call the API with a user's key, upload files and wait for scans to
 * finish. The properties set the doc, txt and url schedules to 200, the process heart rate to
 * 3600000 and the document size limit to 100000 bytes, which the 413 check in the document tests
 * depends on. The helpers send the key in an apiKey header, so calls made on rest without them
 * send no key.
 */
package com.calvitra.vtapi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvitra.vtapi.jpa.entity.ApiUser;
import com.calvitra.vtapi.jpa.repository.ApiUserRepository;
import com.calvitra.vtapi.types.dto.Role;
import com.jayway.jsonpath.JsonPath;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * The program with the gateway and every worker part on, as the start commands of the README run
 * it, with short schedules, on the local PostgreSQL. Each test works with users of its own.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
    "vtapi.scanning.doc.schedule-rate=200", "vtapi.scanning.txt.schedule-rate=200",
    "vtapi.scanning.url.schedule-rate=200", "vtapi.process.heartRate=3600000",
    "vtapi.scanning.doc.max-file-size=100000", "vtapi.rescue=true"})
public abstract class ApiTestBase {

  static {
    // The static initializer runs when the first subclass is loaded, before Spring builds the test
    // context, so these system properties are already in place when the worker enable flags are
    // read.
    for (String part : List.of("gateway", "doc", "txt", "url")) {
      System.setProperty("vtapi.worker." + part + ".enable", "true");
    }
    Application.setWorker(true);
  }

  @Autowired
  protected TestRestTemplate rest;

  @Autowired
  protected ApiUserRepository apiUserRepository;

  // Saves a user whose API key is a random UUID, with one role named user holding the given
  // attributes (such as throttlePerMin or a priority queue name), and returns the key; Map.of()
  // gives a user with no attributes.
  protected String newUser(Map<String, String> attributes) {
    String key = UUID.randomUUID().toString();
    apiUserRepository.save(ApiUser.builder().apiKey(key)
        .roles(List.of(Role.builder().name("user").attributes(attributes).build())).build());
    return key;
  }

  protected HttpHeaders headers(String key) {
    HttpHeaders headers = new HttpHeaders();
    headers.set("apiKey", key);
    return headers;
  }

  // Sends a GET with no body and the user's key, and maps the answer to type; error statuses come
  // back as a response rather than an exception, which the status checks in the tests need.
  protected <T> ResponseEntity<T> get(String key, String path, Class<T> type) {
    return rest.exchange(path, HttpMethod.GET, new HttpEntity<>(headers(key)), type);
  }

  // The anonymous ParameterizedTypeReference keeps the generic element type, so a JSON array is
  // read as a list of maps instead of a raw list.
  protected ResponseEntity<List<Map<String, Object>>> getList(String key, String path) {
    return rest.exchange(path, HttpMethod.GET, new HttpEntity<>(headers(key)), new ParameterizedTypeReference<>() {});
  }

  /**
   * Posts a file to /api/v1/documents with the given form fields and gives the document's id.
   */
  protected Long submit(String key, String filename, byte[] data, Map<String, String> fields) {
    ResponseEntity<String> response = submitForResponse(key, filename, data, fields);
    assertEquals(200, response.getStatusCode().value(), String.valueOf(response));
    // The upload answer is a JSON array, and the id is read from the docId of its first element; a
    // non-200 answer fails here with the whole response as the message.
    return JsonPath.parse(response.getBody()).read("$[0].docId", Long.class);
  }

  protected ResponseEntity<String> submitForResponse(String key, String filename, byte[] data, Map<String, String> fields) {
    MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
    // The anonymous subclass gives the byte array a filename, so the multipart part is sent as a
    // file carrying that name, which the scan later reports as the document title.
    body.add("file", new ByteArrayResource(data) {
      @Override
      public String getFilename() {
        return filename;
      }
    });
    // Each extra form field becomes a text part next to the file, for example isTextScan or a
    // watchwords JSON string.
    fields.forEach(body::add);
    HttpHeaders headers = headers(key);
    headers.setContentType(MediaType.MULTIPART_FORM_DATA);
    return rest.exchange("/api/v1/documents", HttpMethod.POST, new HttpEntity<>(body, headers), String.class);
  }

  /**
   * Reads the path until it no longer answers 503, for at most two minutes.
   */
  protected <T> ResponseEntity<T> await(String key, String path, Class<T> type) throws InterruptedException {
    // Probes with String so a 503 body never has to map to type; 240 tries with 500 ms sleeps give
    // at most 120 seconds, and if the scan is still busy after that, the final GET simply returns
    // the 503.
    for (int i = 0; i < 240 && get(key, path, String.class).getStatusCode().value() == 503; i++) {
      Thread.sleep(500);
    }
    return get(key, path, type);
  }
}
