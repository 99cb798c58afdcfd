/*
 * Spring Data JPA repository for v1.process, the table of worker processes keyed by string id. It
 * adds heartbeat and coordinator queries.
 */
package com.calvitra.vtapi.jpa.repository;

import com.calvitra.vtapi.jpa.entity.ApiProcess;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface ApiProcessRepository extends JpaRepository<ApiProcess, String> {

    /**
     * Upserts the process: inserts a new row or, if the id already exists, only refreshes now.
     * Returns the row.
     */
    @Query(value = "INSERT INTO v1.process VALUES (:id, current_timestamp, 0, null) ON CONFLICT (id) DO UPDATE SET now = current_timestamp RETURNING *", nativeQuery = true)
    ApiProcess clockIn(String id);

    /**
     * Deletes processes whose now is older than heartbeat minutes; for example, heartbeat 5
     * removes rows not refreshed for over five minutes.
     */
    @Modifying
    @Query(value = "DELETE FROM v1.process WHERE now < current_timestamp - (:heartbeat * interval '1 minute')", nativeQuery = true)
    void removePotentiallyDeadWorkers(Long heartbeat);

    List<ApiProcess> findByCoordinator(Boolean coordinator);

    /**
     * Returns the ids of coordinators that clocked in within the last minute, a fixed window that
     * does not depend on heartbeat.
     */
    @Query(value = "SELECT id FROM v1.process WHERE coordinator = TRUE AND now >= current_timestamp - (interval '1 minute')", nativeQuery = true)
    Collection<String> findAllCoordinators();
}
