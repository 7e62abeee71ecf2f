/*
 * Replaces key-based routing with per-call assembly: each determineTargetDataSource call builds a
 * MySQL JDBC URL, user and password from the values OS.getProperty returns for the db.* keys, and
 * returns a DataSource cached in a static map. The cache key is LX.md5 of those three strings, so
 * one DataSource is built per distinct combination and then reused. The lookup-key path of
 * AbstractRoutingDataSource is bypassed entirely.
 */
package com.lx.utils.db;

import com.lx.util.LX;
import com.lx.utils.OS;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name="dynamic.db.enable",havingValue="true",matchIfMissing=true)
public class DynamicDataSource extends AbstractRoutingDataSource implements BeanPostProcessor {
	private static final Logger log = LoggerFactory.getLogger(DynamicDataSource.class);

	public DynamicDataSource() {
		// AbstractRoutingDataSource requires a non-null target map at initialisation, so an empty
		// one is set even though no entry is ever looked up.
		this.setTargetDataSources(new HashMap<>());
	}

	/**
	 * Static, so every instance shares the cache; entries are never removed.
	 */
	private static final Map<String, DataSource> dataSourceMap = new ConcurrentHashMap<>();

	@Override
	protected DataSource determineTargetDataSource() {
		// Runs for every connection request, so the db.* values are read again each time.
		return getDataSource();
	}


	public DataSource getDataSource() {
		String applicationName = OS.getProperty("spring.application.name");
		String url  = OS.getProperty("db.host");
		LX.exObj(url,"["+OS.getFirmId()+".db.host]下的数据源URL没有配置!");
		String dbname = OS.getProperty("db.name",applicationName);
		url = url + dbname;

		log.info("切换到数据源:"+url);
		String username = OS.getProperty("db.user");
		String password = OS.getProperty("db.pass");

		// The password is part of the key, so a changed password yields a new cache entry and the
		// old DataSource stays in the map.
		String md5 = LX.md5(url+username+password);

		if (dataSourceMap.containsKey(md5)){
			return dataSourceMap.get(md5);
		}else {

			DataSourceBuilder<?> builder =
					DataSourceBuilder.create();
			builder.url("jdbc:mysql://" + url + "?serverTimezone=Asia/Shanghai&useUnicode=true&characterEncoding=utf8&useSSL=false&allowPublicKeyRetrieval=true&allowMultiQueries=true");
			builder.username(username);
			builder.password(password);
			// Two threads can both miss containsKey; computeIfAbsent keeps only the first stored
			// DataSource and hands the same one to both.
			return dataSourceMap.computeIfAbsent(md5, key -> builder.build());
		}
	}

	@Override
	protected Object determineCurrentLookupKey() {
		// Never consulted, since determineTargetDataSource is overridden.
		return null;
	}
}
