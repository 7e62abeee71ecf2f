/*
 * Boots a Spring application that scans every bean under com.lx, so the library's components load
 * next to the example controller and service. It also registers MyBatis-Plus pagination for the
 * paged item queries.
 */
package com.lx.example;

import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * lx-utils 的示例宿主服务, 如同作者的微服务一样扫描 com.lx
 */
@SpringBootApplication(scanBasePackages = "com.lx")
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /** PageInfo 分页所需的 MyBatis-Plus 分页插件 */
    @Bean
    public MybatisPlusInterceptor mybatisPlusInterceptor() {
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        // Paging SQL is generated in the MySQL dialect.
        interceptor.addInnerInterceptor(new PaginationInnerInterceptor(DbType.MYSQL));
        return interceptor;
    }
}
