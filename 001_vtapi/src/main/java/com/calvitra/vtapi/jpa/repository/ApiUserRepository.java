/*
 * Spring Data JPA repository for ApiUser rows, with lookup by API key.
 */
package com.calvitra.vtapi.jpa.repository;

import com.calvitra.vtapi.jpa.entity.ApiUser;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ApiUserRepository extends JpaRepository<ApiUser, Long> {
    /**
     * Matches apiKey exactly and returns an empty Optional when none matches.
     */
    Optional<ApiUser> findByApiKey(String apiKey);
}
