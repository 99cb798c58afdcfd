/*
 * Holds one serializable dictionary entry: a pattern with its group, description, suggestions,
 * case flag and language scope; Lombok generates accessors, equality, both constructors and a
 * builder.
 */
package com.calvitra.vtapi.analysis.languagetool;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Collection;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Data
public class DictionaryEntry implements Serializable {

  private static final long serialVersionUID = 6633182330530066672L;

  private String group;

  private String pattern;

  private String description;

  @Builder.Default
  private Boolean caseSensitive = false;

  /**
   * The builder sets "ALL" unless a language is given.
   */
  @Builder.Default
  private String language = "ALL";

  private Collection<String> suggestions;

  /**
   * Jackson skips this counter when reading and writing JSON; the builder starts it at zero.
   */
  @JsonIgnore
  @Builder.Default
  private Integer occurrences = 0;
}
