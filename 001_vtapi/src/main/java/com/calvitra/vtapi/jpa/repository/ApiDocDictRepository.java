/*
 * Spring Data JPA repository for ApiDocDict rows, keyed by Long id.
 */
package com.calvitra.vtapi.jpa.repository;

import com.calvitra.vtapi.jpa.entity.ApiDocDict;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ApiDocDictRepository extends JpaRepository<ApiDocDict, Long> {
}
