/*
 * Runs once per request and turns an apiKey header into a Spring Security authentication. A
 * request for the root path is redirected to the API docs path and goes no further down the chain.
 * For any other request, a key that matches a stored user sets an authenticated token; a missing
 * or unknown key leaves the context untouched. Those other requests always continue down the
 * filter chain, so later security rules decide whether an unauthenticated request is refused.
 */
package com.calvitra.vtapi.config;

import com.calvitra.vtapi.Application;
import com.calvitra.vtapi.jpa.repository.ApiUserRepository;
import com.calvitra.vtapi.utils.CommonUtils;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

@Slf4j
public class CustomFilter extends OncePerRequestFilter {
    /**
     * Looked up through a static bean lookup when the filter object is built, so the application
     * context must be ready by then.
     */
    private final ApiUserRepository apiUserRepository = Application.getBean(ApiUserRepository.class);

    @Override
    protected void doFilterInternal(HttpServletRequest request, @NotNull HttpServletResponse response, @NotNull FilterChain filterChain)
            throws ServletException, IOException {
        // getRequestURI excludes the query string, so "/?a=b" is redirected too, while "/docs" is
        // not.
        if (request.getRequestURI().equals("/")) {
            response.sendRedirect(CommonUtils.getInstance().getApiDocsPath());
            return;
        }

        String apiKey = request.getHeader(Constants.CUSTOM_AUTH_HEADER_KEY_NAME);

        if (apiKey != null) {
            apiUserRepository.findByApiKey(apiKey)
                    .ifPresent(user -> SecurityContextHolder.getContext()
                            .setAuthentication(UsernamePasswordAuthenticationToken.authenticated(user, user, List.of())));
        }
        filterChain.doFilter(request, response);
    }
}
