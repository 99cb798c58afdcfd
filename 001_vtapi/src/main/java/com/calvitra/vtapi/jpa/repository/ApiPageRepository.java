/*
 * Spring Data JPA repository for ApiPage rows by Long id.
 */
package com.calvitra.vtapi.jpa.repository;

import com.calvitra.vtapi.jpa.entity.ApiPage;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ApiPageRepository extends JpaRepository<ApiPage, Long> {
    /**
     * Returns an empty Optional when no page matches both ids.
     */
    Optional<ApiPage> findByWebUrlIdAndScanJobId(Long webUrlId, Long scanJobId);
}
