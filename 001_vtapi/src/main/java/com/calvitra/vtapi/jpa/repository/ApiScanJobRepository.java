/*
 * Spring Data JPA repository for ApiScanJob rows. It also provides the global id sequence and
 * retry queries that mirror those on doc_parsed.
 */
package com.calvitra.vtapi.jpa.repository;

import com.calvitra.vtapi.jpa.entity.ApiScanJob;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface ApiScanJobRepository extends JpaRepository<ApiScanJob, Long> {

    /**
     * Returns the next value of v1.global_seq. Document uploads take their ids from it too, so ids
     * drawn here stay distinct when they meet in job_queue.doc_id.
     */
    @Query(value = "SELECT nextval('v1.global_seq')", nativeQuery = true)
    Long nextId();

    /**
     * Adds one attempt to each scan job held by a vanished process, stopping once attempts reach
     * retries. This must run before resetDeadJobs.
     */
    @Modifying
    @Query(value = "UPDATE v1.scan_job sj SET attempts = attempts + 1 FROM v1.job_queue jq WHERE jq.taken is not NULL AND jq.process_id is not NULL " +
            "AND not exists(select 1 from v1.process p where p.id = jq.process_id) AND jq.doc_id = sj.id AND sj.attempts < :retries", nativeQuery = true)
    void updateAttemptCountsForDeadJobs(Integer retries);

    /**
     * Returns unfinished scan jobs that have no queue row and fewer than retries attempts.
     */
    @Query(value = "SELECT * FROM v1.scan_job sj WHERE sj.completed is NULL AND not exists(select 1 from v1.job_queue j where j.doc_id = sj.id) AND sj.attempts < :retries", nativeQuery = true)
    List<ApiScanJob> findAllIncompleteScansEligibleForRestart(Integer retries);

    List<ApiScanJob> findAllByUserId(Long userId);
}
