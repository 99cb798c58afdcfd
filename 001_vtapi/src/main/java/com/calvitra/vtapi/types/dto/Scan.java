/*
 * Holds one scan's results (title, web URLs, crawl and analysis ids, sentence stats, URL counts,
 * settings, whitelist results), with Lombok generating builder and accessors.
 */
package com.calvitra.vtapi.types.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Scan implements Serializable {

    private static final long serialVersionUID = -2771771051054084718L;

    private Long id;
    private String title;
    private ArrayList<WebUrl> webUrls;
    private Long crawlId;
    private Long analysisId;
    private SentenceStats stats;
    private Integer urlsScanned;
    private Integer urlsSuccesful;
    private WriterSettings scanSettings;
    private WhiteList whiteListResults;

    /**
     * Jackson skips both error fields when reading or writing JSON, but Java serialization still
     * carries them.
     */
    @JsonIgnore
    private String errorCode;
    @JsonIgnore
    private String errorMessage;

}
