/*
 * Holds one paragraph's text, readability flag, statistics, position and lists of detected
 * findings as a serializable bean; Lombok generates accessors, a builder, both constructors,
 * equality and toString from these fields.
 */
package com.calvitra.vtapi.types.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class Paragraph implements Serializable {

    /**
     * Fixed so Java serialization accepts stored instances after recompiling; changing it makes
     * older serialized data fail to load.
     */
    private static final long serialVersionUID = 7545269995600702523L;


    private Long id;

    private String text;

    private Boolean isReadable;

    private SentenceStats stats;

    private Long paragraphIndex;
    private Long paragraphCounter;


   /**
    * A null list is omitted from JSON output, but an empty list is still written as [];
    * unannotated fields appear even when null.
    */
   @JsonInclude(JsonInclude.Include.NON_NULL)
   private List<Sentence> longSentences;

   @JsonInclude(JsonInclude.Include.NON_NULL)
   private List<NounInstance> nounInstances;

   @JsonInclude(JsonInclude.Include.NON_NULL)
   private List<Passive> passives;

   @JsonInclude(JsonInclude.Include.NON_NULL)
   private List<HiddenVerb> hiddenVerbs;

   @JsonInclude(JsonInclude.Include.NON_NULL)
   private List<Adverb> adverbs;

   @JsonInclude(JsonInclude.Include.NON_NULL)
   private List<Sentence> veryLongSentences;

   @JsonInclude(JsonInclude.Include.NON_NULL)
   private List<DictionaryHit> watchwords;

   @JsonInclude(JsonInclude.Include.NON_NULL)
   private List<GrammarIssue> grammarIssues;

   @JsonInclude(JsonInclude.Include.NON_NULL)
   private List<LongWord> longWords;

}
