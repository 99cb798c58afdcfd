/*
 * JPA entity persisted under the entity name "page", holding what was extracted from one scanned
 * URL: its title, paragraphs, sentence statistics, whitelist results, detected language, and any
 * error code and message. It links to a scan job and a web URL record only through their numeric
 * ids.
 */
package com.calvitra.vtapi.jpa.entity;

import com.calvitra.vtapi.types.base.ApiEntityBase;
import com.calvitra.vtapi.types.dto.Paragraph;
import com.calvitra.vtapi.types.dto.SentenceStats;
import com.calvitra.vtapi.types.dto.WhiteList;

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

@FieldDefaults(level = AccessLevel.PRIVATE)
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Entity(name = "page")
public class ApiPage extends ApiEntityBase {

  private static final long serialVersionUID = 6219495866553702929L;

  /**
   * The database assigns this id on insert through an identity column, so a new or builder-made
   * instance has a null id until it is saved.
   */
  @Id
  @Column(columnDefinition = "bigint")
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(columnDefinition = "bigint")
  private Long scanJobId;
  
  @Column(columnDefinition = "bigint")
  private Long webUrlId;
  
  private String url;
  
  private String title;
  
  /**
   * The Hypersistence JsonType serializes the whole list into one jsonb column rather than a child
   * table.
   */
  @Type(JsonType.class)
  @Column(columnDefinition = "jsonb")
  private List<Paragraph> paragraphs;
  
  @Type(JsonType.class)
  @Column(columnDefinition = "jsonb")
  private SentenceStats stats;
  
  private String errorCode;
  
  private String errorMessage;
  
  @Type(JsonType.class)
  @Column(columnDefinition = "jsonb")
  private WhiteList whitelistResults;
  
  private String languageDetected;
  
}
