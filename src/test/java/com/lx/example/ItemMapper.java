/*
 * MyBatis mapper returning rows as Var maps, either one page or one page ordered by the
 * SortPageDTO fields.
 */
package com.lx.example;

import com.lx.entity.PageInfo;
import com.lx.entity.SortPageDTO;
import com.lx.entity.Var;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/** SQL in src/test/resources/mapper/ItemMapper.xml */
@Mapper
public interface ItemMapper {

    List<Var> page(PageInfo<Var> page);

    List<Var> sort(SortPageDTO page);
}
