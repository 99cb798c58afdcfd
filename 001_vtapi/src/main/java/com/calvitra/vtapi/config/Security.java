/*
 * Builds the HTTP security chain, which is active only when vtapi.worker.gateway.enable is true.
 * Health, info, API docs and Swagger UI paths are open, and every other request must be
 * authenticated. CustomFilter is placed ahead of BasicAuthenticationFilter so that it runs first.
 */
package com.calvitra.vtapi.config;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;

@Configuration
@EnableWebSecurity
@ConditionalOnProperty(name="vtapi.worker.gateway.enable", havingValue = "true")
@Slf4j
public class Security {

    @Bean
    public SecurityFilterChain filterChain(HttpSecurity http) throws Exception {
        // The permitAll matchers are declared before anyRequest().authenticated() because rules
        // are matched in order and the catch-all must come last.
        http
                .authorizeHttpRequests()
                .requestMatchers("/actuator/health",
                        "/actuator/info",
                        "/api/info",
                        "/v3/api-docs/**",
                        "/swagger-ui/**",
                        "/swagger-ui.html").permitAll()
                .and().authorizeHttpRequests().anyRequest().authenticated()
                .and().csrf().disable()
                .addFilterBefore(new CustomFilter(), BasicAuthenticationFilter.class);
        return http.build();
    }
}
