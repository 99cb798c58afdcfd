/*
 * Maps the "dict" entity to a bigint id plus whatever ApiEntityBase adds. The id is not generated,
 * so it must be set before saving.
 */
package com.calvitra.vtapi.jpa.entity;

import com.calvitra.vtapi.types.base.ApiEntityBase;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@Entity(name = "dict")
public class ApiDict extends ApiEntityBase {

	private static final long serialVersionUID = 2871364510937215544L;

	@Id
	@Column(columnDefinition = "bigint")
	private Long id;

}
