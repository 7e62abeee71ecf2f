/*
 * Builds the MyBatis SqlSessionFactory on top of DynamicDataSource, so every session gets its
 * connections through that per-call selection. The configuration is registered only when a
 * DynamicDataSource bean exists and dynamic.db.enable is true or absent. Type aliases come from
 * com.lx.entity, mapper XML from any mapper folder on the classpath, and plugins from an
 * Interceptor[] bean if one exists.
 */
package com.lx.utils.db;

import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

@Configuration
@ConditionalOnBean(DynamicDataSource.class)
@ConditionalOnProperty(name="dynamic.db.enable",havingValue="true",matchIfMissing=true)
public class DynamicSqlSessionFactory implements BeanPostProcessor {

	@Autowired
	private DynamicDataSource dynamicDataSource;
	@Bean
	public SqlSessionFactory sqlSessionFactory(ObjectProvider<Interceptor[]> interceptors) throws Exception {

		SqlSessionFactoryBean sessionFactory = new SqlSessionFactoryBean();
		// The routing data source is passed instead of a fixed one, which is what lets its
		// per-call lookup apply to all MyBatis queries.
		sessionFactory.setDataSource(dynamicDataSource);
		sessionFactory.setTypeAliasesPackage("com.lx.entity");
		// getIfAvailable yields null when no Interceptor[] bean is defined.
		sessionFactory.setPlugins(interceptors.getIfAvailable());

		PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
		// classpath*: searches every classpath root including jars, and ** matches nested folders,
		// so mapper/a/b/X.xml is found too.
		sessionFactory.setMapperLocations(resolver.getResources("classpath*:/mapper/**/*.xml"));
		// getObject builds the factory on first call if it has not been built yet.
		return sessionFactory.getObject();
	}
}
