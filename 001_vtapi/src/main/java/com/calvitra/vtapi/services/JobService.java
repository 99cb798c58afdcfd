/*
 * Clears a job's taken value and process id in place and returns that same object; nothing is
 * saved here.
 */
package com.calvitra.vtapi.services;

import com.calvitra.vtapi.jpa.entity.ApiJobQueue;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
public class JobService {
	
	public ApiJobQueue resetJob(ApiJobQueue job) {
		
		job.setTaken(null);
		job.setProcessId(null);
		return job;
	}
}
