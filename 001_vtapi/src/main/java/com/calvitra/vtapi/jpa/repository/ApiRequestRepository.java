/*
 * Spring Data JPA repository for ApiRequest rows, with a query for a user's open requests.
 */
package com.calvitra.vtapi.jpa.repository;

import com.calvitra.vtapi.jpa.entity.ApiRequest;

import java.sql.Timestamp;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface ApiRequestRepository extends JpaRepository<ApiRequest, Long> {

    /**
     * Returns the user's uncompleted requests started at or after the given timestamp, oldest
     * first. The caller's timestamp sets the time window.
     */
    @Query(value = "SELECT * FROM v1.request WHERE user_id = :userId AND started >= :started AND completed is NULL ORDER BY started ASC", nativeQuery = true)
    List<ApiRequest> getAllRequestsLaunchedWithinLastMinute(Long userId, Timestamp started);
}
