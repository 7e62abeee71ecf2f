/*
 * Holds both a paging request and its result in one object that implements MyBatis-Plus IPage, so
 * it can go straight into a paginated query and back to the front end. Lombok supplies accessors
 * for the fields. The explicit setters return the object as IPage so calls can be chained.
 * hitCount, pages and searchCount are kept out of JSON. Validation requires current and size to be
 * at least 1.
 */
package com.lx.entity;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.metadata.OrderItem;
import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.List;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;
import lombok.Setter;

/**
 * <p>
 * 兼容前端的分页
 * </p>
 */
@Data
@ApiModel("分页信息")
public class PageInfo<T> implements IPage<T>, Serializable {

    /**
     * 当前页
     */
    @ApiModelProperty(value = "分页入参-第几页", required = true)
    @Min(value = 1L, message = "第几页不能小于1")
    @NotNull(message = "页数不能为空")
    @Getter
    private long current;
    /**
     * 每页显示条数
     */
    @ApiModelProperty(value = "分页入参-每页条数", required = true)
    @Min(value = 1L, message = "每页条数不能小于1")
    @NotNull(message = "每页条数不能为空")
    @Getter
    private long size;
    /**
     * 排序字段信息
     */
    @ApiModelProperty(value = "分页入参-排序数据")
    @Getter
    @Setter
    private List<OrderItem> orders;
    /**
     * 总条数
     */
    @ApiModelProperty(value = "返回分页总数")
    @Getter
    private long total;
    /**
     * 分页数据
     */
    @ApiModelProperty(value = "返回分页的数据")
    @Getter
    private List<T> records;
    /**
     * 是否命中count缓存
     */
    @JsonIgnore
    @Getter
    @Setter
    private boolean hitCount;
    /**
     * 最大分页
     */
    @JsonIgnore
    @Getter(AccessLevel.NONE)
    private long pages;
    /**
     * 是否查询分页
     */
    @JsonIgnore
    @Getter
    @Setter
    private boolean searchCount;

    /**
     * IPage reads sort items through orders(). It returns the list that was set or bound from the
     * request, which is null when none was sent.
     */
    public List<OrderItem> orders() {
        return orders;
    }

    public IPage setCurrent(long current) {
        this.current = current;
        return this;
    }

    public IPage setSize(long size) {
        this.size = size;
        return this;
    }

    public IPage setTotal(long total) {
        this.total = total;
        return this;
    }

    public IPage setRecords(List<T> records) {
        this.records = records;
        return this;
    }

    /**
     * The stored value is never read here, because pages has no getter. getPages therefore falls
     * back to IPage's default, computed from total and size: total 25 with size 10 gives 3.
     */
    public IPage setPages(long pages) {
        this.pages = pages;
        return this;
    }
}
