/*
 * Records each authenticated API call and enforces per-minute rate limits as a Spring MVC
 * interceptor. preHandle tags the logging context with the request URI and checks every role of an
 * ApiUser credential that carries a throttlePerMin attribute. It then saves an ApiRequest with its
 * start time and keeps it as the request attribute apiRequest. postHandle and afterCompletion both
 * call completeApiRequest, which stamps the completion time and removes the attribute, so the
 * second call finds nothing to do. A rejection raises a 503 with a Retry-After header before any
 * ApiRequest is saved.
 */
package com.calvitra.vtapi.config;

import com.calvitra.vtapi.Application;
import com.calvitra.vtapi.jpa.entity.ApiRequest;
import com.calvitra.vtapi.jpa.entity.ApiUser;
import com.calvitra.vtapi.jpa.repository.ApiRequestRepository;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.MDC;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.lang.Nullable;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

@Slf4j
public class RequestInterceptor implements HandlerInterceptor {

    /**
     * Looked up through Application.getBean when the interceptor is constructed, so the repository
     * bean must already exist at that point.
     */
    private final ApiRequestRepository apiRequestRepository = Application.getBean(ApiRequestRepository.class);

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {

        MDC.put("apiContext", request.getRequestURI());

        Instant now = Instant.now();
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // Only callers whose credentials are an ApiUser are throttled and recorded; other requests
        // pass through without either.
        if (authentication.getCredentials() instanceof ApiUser) {
            ApiUser user = (ApiUser) authentication.getCredentials();

            user.getRoles().stream().forEach(m -> {
                // Handle throttling
                if (m.getAttributes() != null) {
                    String throttlePerMin = m.getAttributes().get("throttlePerMin");
                    if (throttlePerMin != null) {
                        // Integer.valueOf throws NumberFormatException on a non-numeric attribute;
                        // with several limited roles, each is checked in turn and the first one
                        // exceeded ends the request.
                        handleThrottling(user, response, now, Integer.valueOf(throttlePerMin));
                    }
                }
            });

            // Set start time, for performance monitoring, and stats
            ApiRequest apiRequest = apiRequestRepository.save(ApiRequest.builder().userId(user.getId())
                    .started(Timestamp.from(now))
                    .request(request.getRequestURI()).build());
            request.setAttribute("apiRequest", apiRequest);
        }

        return true;
    }

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, @Nullable ModelAndView modelAndView) throws Exception {
        completeApiRequest(request);
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, @Nullable Exception ex) throws Exception {
        // Runs even when the handler threw and postHandle was skipped, so failed calls still get a
        // completion time.
        completeApiRequest(request);
        MDC.remove("apiContext");
    }

    public void completeApiRequest(HttpServletRequest request) {
        ApiRequest apiRequest = (ApiRequest) request.getAttribute("apiRequest");

        // If no user was set for the request, skip
        if (apiRequest != null) {
            Instant now = Instant.now();
            apiRequest.setCompleted(Timestamp.from(now));
            apiRequestRepository.save(apiRequest);
            request.removeAttribute("apiRequest");
        }
    }

    public void handleThrottling(ApiUser user, HttpServletResponse response, Instant now, int throttlePerMin) {

        Timestamp then = Timestamp.from(now.minusSeconds(60));
        // The current request has not been saved yet, so only earlier requests are counted against
        // the limit.
        List<ApiRequest> requests = apiRequestRepository.getAllRequestsLaunchedWithinLastMinute(user.getId(), then);

        // Check if the most recent jobs exceed throttling for the past minute
        if (!requests.isEmpty()) {

            // With a limit of 10, a request is rejected once 10 earlier requests started within
            // the last 60 seconds.
            if (requests.size() >= throttlePerMin) {

                ApiRequest firstRequest = requests.get(0);

                // Seconds until the first listed request leaves the 60-second window, truncated:
                // if it started 45.6 s ago, (60000 - 45600) / 1000 gives 14.
                int seconds = (int)((firstRequest.getStarted().getTime() + 60000 - System.currentTimeMillis()) / 1000);

                response.setStatus(HttpStatus.SERVICE_UNAVAILABLE.value());
                response.setHeader(HttpHeaders.RETRY_AFTER, String.format("%d", seconds));
                throw new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE, "Api is busy");
            }
        }
    }
}
