/*
 * Spring Data JPA repository giving CRUD access to ApiDict rows by Long id.
 */
package com.calvitra.vtapi.jpa.repository;

import com.calvitra.vtapi.jpa.entity.ApiDict;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ApiDictRepository extends JpaRepository<ApiDict, Long> {
}
