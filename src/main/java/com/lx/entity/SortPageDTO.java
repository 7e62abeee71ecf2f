/*
 * Adds one sort column and direction to the raw PageInfo for paging requests. sortField may hold
 * only letters, spaces, underscores and dots, and sortType must be exactly ASC or DESC; both are
 * required.
 */
package com.lx.entity;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

@Data
public class SortPageDTO extends PageInfo implements Serializable {
    @ApiModelProperty(value = "排序字段", required = true)
    @Pattern(regexp = "[a-z A-Z _ \\.]+", message = "排序字段不符合规则")
    @NotNull(message = "排序字段不能为空!")
    @Getter
    @Setter
    private String sortField;

    @ApiModelProperty(value = "ASC 正序 DESC 倒叙", required = true)
    @Pattern(regexp = "(ASC|DESC)", message = "排序类型不符合规则")
    @NotNull(message = "排序类型不能为空!")
    @Getter
    @Setter
    private String sortType;
}
