/*
 * JPA entity persisted under the entity name "process", one row per string id, carrying a
 * timestamp and a coordinator flag.
 */
package com.calvitra.vtapi.jpa.entity;

import com.calvitra.vtapi.types.base.ApiEntityBase;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.sql.Timestamp;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Entity(name = "process")
public class ApiProcess extends ApiEntityBase {

  private static final long serialVersionUID = -2762953701101857777L;

  @Id
  private String id;
  
  private Timestamp now;

  /**
   * A boxed Boolean, so the value can be null as well as true or false.
   */
  private Boolean coordinator;
  
}
