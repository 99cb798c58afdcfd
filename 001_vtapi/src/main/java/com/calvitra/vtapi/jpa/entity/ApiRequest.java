/*
 * JPA entity persisted under the entity name "request", recording a request string, its start and
 * completion timestamps, and the numeric id of a user.
 */
package com.calvitra.vtapi.jpa.entity;

import com.calvitra.vtapi.types.base.ApiEntityBase;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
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
@Entity(name = "request")
public class ApiRequest extends ApiEntityBase {

  private static final long serialVersionUID = -1583810579946757691L;

  /**
   * Generated by a database identity column on insert, so it is null before save.
   */
  @Id
  @Column(columnDefinition = "bigint")
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  
  private String request;

  private Timestamp started;
  
  /**
   * Being a reference type, it stays null until a completion time is set.
   */
  private Timestamp completed;
  
  @Column(columnDefinition = "bigint")
  private Long userId;
  
}
