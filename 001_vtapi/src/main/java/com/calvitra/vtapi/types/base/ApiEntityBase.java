package com.calvitra.vtapi.types.base;

import jakarta.persistence.MappedSuperclass;

import java.io.Serializable;

/**
 * Common superclass of the API's entities.
 */
@MappedSuperclass
public abstract class ApiEntityBase implements Serializable {
}
