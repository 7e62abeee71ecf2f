package com.lx.utils.db;

import java.io.IOException;

import org.mybatis.spring.SqlSessionFactoryBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

@Configuration
@ConditionalOnBean(DynamicDataSource.class)
@ConditionalOnProperty(name="dynamic.db.enable",havingValue="true",matchIfMissing=true)
public class DynamicSqlSessionFactory implements BeanPostProcessor {

	@Autowired
	private DynamicDataSource dynamicDataSource;
	public DynamicSqlSessionFactory() throws IOException {

		SqlSessionFactoryBean sessionFactory = new SqlSessionFactoryBean();
		sessionFactory.setDataSource(dynamicDataSource);
		sessionFactory.setTypeAliasesPackage("com.lx.entity");

		PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
		sessionFactory.setMapperLocations(resolver.getResources("classpath*:/mapper/**/*.xml"));
	}
}
