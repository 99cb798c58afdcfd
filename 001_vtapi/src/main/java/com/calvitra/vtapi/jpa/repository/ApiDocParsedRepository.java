/*
 * Spring Data JPA repository for ApiDocParsed rows. It adds PostgreSQL native queries that find
 * document scans to requeue and count failed attempts.
 */
package com.calvitra.vtapi.jpa.repository;

import com.calvitra.vtapi.jpa.entity.ApiDocParsed;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface ApiDocParsedRepository extends JpaRepository<ApiDocParsed, Long> {

    /**
     * Returns incomplete scans that have no job_queue row left and fewer than retries attempts,
     * which are the ones that need a new job.
     */
    @Query(value = "SELECT * FROM v1.doc_parsed dp WHERE dp.completed is NULL AND not exists(select 1 from v1.job_queue j where j.doc_id = dp.id) AND dp.attempts < :retries", nativeQuery = true)
    List<ApiDocParsed> findAllIncompleteScansEligibleForRestart(Integer retries);

    /**
     * Adds one attempt to each doc_parsed row whose job was taken by a process id absent from
     * v1.process. Run this before resetDeadJobs clears those columns, or nothing will match.
     */
    @Modifying
    @Query(value = "UPDATE v1.doc_parsed dp SET attempts = attempts + 1 FROM v1.job_queue jq WHERE jq.taken is not NULL AND jq.process_id is not NULL " +
            "AND not exists(select 1 from v1.process p where p.id = jq.process_id) AND jq.doc_id = dp.id AND dp.attempts < :retries", nativeQuery = true)
    void updateAttemptCountsForDeadJobs(Integer retries);

    List<ApiDocParsed> findAllByUserId(Long userId);
}
