/*
 * Spring Data JPA repository for v1.job_queue, the shared queue of scan jobs. Workers claim rows
 * with nextJob. The cleanup queries drop jobs whose scan is finished or has used up its retries,
 * and release jobs held by processes no longer in v1.process.
 */
package com.calvitra.vtapi.jpa.repository;

import com.calvitra.vtapi.jpa.entity.ApiJobQueue;

import java.sql.Timestamp;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ApiJobQueueRepository extends JpaRepository<ApiJobQueue, Long> {

    /**
     * Deletes queue rows whose doc_parsed row is completed or has reached retries attempts, and
     * returns the number deleted. It must run inside a transaction.
     */
    @Modifying
    @Query(value = "DELETE FROM v1.job_queue jq WHERE exists(SELECT 1 FROM v1.doc_parsed dp WHERE jq.doc_id = dp.id AND " +
            "(dp.attempts >= :retries OR dp.completed is not null))", nativeQuery = true)
    int removeCompletelyFailedOrCompleteDocParsedJobs(Integer retries);

    /**
     * Works like the doc_parsed variant but checks against scan_job, matching job_queue.doc_id to
     * scan_job.id.
     */
    @Modifying
    @Query(value = "DELETE FROM v1.job_queue jq WHERE exists(SELECT 1 FROM v1.scan_job sj WHERE jq.doc_id = sj.id AND " +
            "(sj.attempts >= :retries OR sj.completed is not null))", nativeQuery = true)
    int removeCompletelyFailedOrCompleteUrlParsedJobs(Integer retries);

    /**
     * Clears taken and process_id on jobs held by a process missing from v1.process, so nextJob
     * can claim them again. Returns the number of rows changed.
     */
    @Modifying
    @Query(value = "UPDATE v1.job_queue jq SET process_id = NULL, taken = NULL " +
            "WHERE jq.taken is not NULL AND jq.process_id is not NULL " +
            "AND not exists(select 1 from v1.process p where p.id = jq.process_id)", nativeQuery = true)
    int resetDeadJobs();

    /**
     * Claims one unclaimed job from queueName. FOR UPDATE SKIP LOCKED makes concurrent workers
     * skip rows another transaction has locked, so no two workers claim the same row. Returns the
     * updated row, or null if none is free.
     */
    @Query(value = "WITH next_job as (" +
            "SELECT itemid AS id " +
            "FROM v1.job_queue " +
            "WHERE queue_name = :queueName " +
            "AND process_id IS NULL " +
            "AND taken IS NULL " +
            "LIMIT 1 FOR UPDATE SKIP LOCKED) " +
            "update v1.job_queue jq " +
            "set taken = :taken, " +
            "process_id = :processId " +
            "FROM next_job " +
            "WHERE jq.itemid = next_job.id " +
            "RETURNING *", nativeQuery = true)
    ApiJobQueue nextJob(@Param("queueName") String queueName,
                        @Param("processId") String processId,
                        @Param("taken") Timestamp taken);
}
