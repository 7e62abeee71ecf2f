/*
 * Registers a Springfox Swagger 2 Docket with the Knife4j UI, unless swagger.enable is set to
 * something other than true. Defaults come from lx-swagger.properties. Optional header parameters
 * built from swagger.defaultHeaders are added to every operation. The scanned package comes from
 * swagger.basePackage, or else from the @SpringBootApplication bean's package; when neither yields
 * one, the docs are turned off. Properties are read through OS. As a BeanPostProcessor, OS is
 * created before ordinary beans, so its environment is set by the time this runs.
 */
package com.lx.utils;

import com.github.xiaoymin.knife4j.spring.annotations.EnableKnife4j;
import com.lx.entity.Var;
import com.lx.util.LX;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

import springfox.documentation.builders.ApiInfoBuilder;
import springfox.documentation.builders.ParameterBuilder;
import springfox.documentation.builders.PathSelectors;
import springfox.documentation.builders.RequestHandlerSelectors;
import springfox.documentation.schema.ModelRef;
import springfox.documentation.service.ApiInfo;
import springfox.documentation.service.Parameter;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spring.web.plugins.Docket;
import springfox.documentation.swagger2.annotations.EnableSwagger2;

@Configuration
@EnableSwagger2
@EnableKnife4j
@PropertySource("classpath:lx-swagger.properties")
@ConditionalOnProperty(name = "swagger.enable", havingValue = "true", matchIfMissing = true)
public class SwaggerConfig {

    @Bean
    public Docket buildDocket() {
        // An empty default means no global headers when the property is unset or empty.
        List<Parameter> pars = new ArrayList<>();
        if (LX.isNotEmpty(OS.getProperty("swagger.defaultHeaders"))) {
            // The value is parsed by LX.toList into Var entries, each read for name, description
            // and defaultValue. Every resulting header is an optional string parameter.
            pars = LX.toList(Var.class, OS.getProperty("swagger.defaultHeaders"))
                    .stream()
                    .map(v -> new ParameterBuilder().name(v.getStr("name"))
                            .description(v.getStr("description"))
                            .defaultValue(v.getStr("defaultValue"))
                            .modelRef(new ModelRef("string"))
                            .parameterType("header")
                            .required(false)
                            .build())
                    .collect(Collectors.toList());
        }
        String basePackage = OS.getProperty("swagger.basePackage");
        if (LX.isEmpty(basePackage)) {
            Map<String, Object> beansWithAnnotation = OS.getApplicationContext().getBeansWithAnnotation(SpringBootApplication.class);
            if (LX.isNotEmpty(beansWithAnnotation)) {
                // The first bean's runtime package is taken. With several such beans, the map's
                // iteration order decides which one.
                basePackage = beansWithAnnotation.values().iterator().next().getClass().getPackage().getName();
            }
        }
        // The Docket is still built when no package was found, but enable(false) switches its
        // documentation off.
        return new Docket(DocumentationType.SWAGGER_2)
                .enable(LX.isNotEmpty(basePackage))
                .apiInfo(buildApiInfo())
                .select()
                // 确定被筛选暴露出来的类,这里只显示basePackage包下的类
                .apis(RequestHandlerSelectors.basePackage(basePackage))
                /*过滤生成链接 默认为any 不过滤*/
                .paths(PathSelectors.any()).build().globalOperationParameters(pars);
    }

    private ApiInfo buildApiInfo() {
        // The title uses OS.getProperty, so a firm-prefixed spring.application.name overrides the
        // plain one.
        return new ApiInfoBuilder()
                .title(OS.getProperty("spring.application.name"))
                .description("前端调用接口路径为：ip:端口/服务名/接口地址")
                .version("1.0")
                .build();
    }

}
