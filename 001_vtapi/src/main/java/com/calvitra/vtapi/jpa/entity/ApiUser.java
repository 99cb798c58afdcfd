/*
 * Maps the "api_user" entity: a database-generated id, the key string and the granted roles.
 * Lombok makes every field private and adds the accessors, a builder and both constructors.
 */
package com.calvitra.vtapi.jpa.entity;

import com.calvitra.vtapi.types.base.ApiEntityBase;
import com.calvitra.vtapi.types.dto.Role;

import io.hypersistence.utils.hibernate.type.json.JsonType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.hibernate.annotations.Type;

/**
 * A user of the API, found by the key sent in the apiKey header; the authenticated principal and
 * credentials of each request.
 */
@FieldDefaults(level = AccessLevel.PRIVATE)
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Entity(name = "api_user")
public class ApiUser extends ApiEntityBase {

  private static final long serialVersionUID = 4387011624907311520L;

  /**
   * The database fills this identity column on insert, so a user built with the builder has a null
   * id until it is saved.
   */
  @Id
  @Column(columnDefinition = "bigint")
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  private String apiKey;

  /**
   * The whole role list is stored in one jsonb column through JsonType, so changing Role's fields
   * changes the stored JSON.
   */
  @Type(JsonType.class)
  @Column(columnDefinition = "jsonb")
  private List<Role> roles;

}
