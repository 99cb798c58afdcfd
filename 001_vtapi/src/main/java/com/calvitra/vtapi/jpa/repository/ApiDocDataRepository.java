/*
 * Spring Data JPA repository that stores ApiDocData rows, keyed by Long id.
 */
package com.calvitra.vtapi.jpa.repository;

import com.calvitra.vtapi.jpa.entity.ApiDocData;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ApiDocDataRepository extends JpaRepository<ApiDocData, Long> {
}
