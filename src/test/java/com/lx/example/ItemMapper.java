package com.lx.example;

import com.lx.entity.PageInfo;
import com.lx.entity.SortPageDTO;
import com.lx.entity.Var;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface ItemMapper {

    @Select("select id, name from item")
    List<Var> page(PageInfo<Var> page);

    @Select("select id, name from item order by ${sortField} ${sortType}")
    List<Var> sort(SortPageDTO page);
}
