/*
 * Records one grammar finding: its start and end, a description, and the category id, rule id and
 * rule name it came from, with Lombok accessors and a builder.
 */
package com.calvitra.vtapi.types.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GrammarIssue implements Serializable {

	private static final long serialVersionUID = -739287019589097080L;

	private Integer start;
	private Integer end;
	private String description;
	private String categoryId;
	private String ruleId;
	private String ruleName;
}
