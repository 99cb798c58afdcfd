/*
 * Registers RequestInterceptor with Spring MVC. The configuration, including @EnableWebMvc, is
 * loaded only when vtapi.worker.gateway.enable is "true".
 */
package com.calvitra.vtapi.config;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Slf4j
@EnableWebMvc
@ConditionalOnProperty(name = "vtapi.worker.gateway.enable", havingValue = "true")
@Configuration
public class MvcConfig implements WebMvcConfigurer {
    @Override
    public void addInterceptors(final InterceptorRegistry registry) {
        // No path patterns are given, so the interceptor applies to every handler mapping.
        registry.addInterceptor(new RequestInterceptor());
    }
}
