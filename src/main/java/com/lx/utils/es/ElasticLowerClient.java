/*
 * Keeps one Elasticsearch RestClient per hosts string and writes lists of JSON documents through
 * the _bulk endpoint. Instances are cached by hosts alone, so user and password only take effect
 * on the first getInstance call for a given hosts string. Later calls get the cached client
 * unchanged.
 */
package com.lx.utils.es;

import com.lx.entity.Var;
import com.lx.util.LX;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;

/**
 * Elasticsearch 低级REST客户端, 每组hosts一个实例
 */
public class ElasticLowerClient {

	/**
	 * Keyed by the raw hosts string, so "a:9200,b:9200" and "b:9200,a:9200" get separate clients.
	 */
	private static final Map<String, ElasticLowerClient> CLIENTS = new ConcurrentHashMap<>();

	private final RestClient restClient;

	private ElasticLowerClient(String hosts, String user, String password) {
		RestClientBuilder builder = RestClient.builder(Arrays.stream(hosts.split(",")).map(HttpHost::create).toArray(HttpHost[]::new));
		// Basic auth is set up only when a user is given, and the credentials are offered to any
		// host.
		if (LX.isNotEmpty(user)) {
			BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
			credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(user, password));
			builder.setHttpClientConfigCallback(httpClientBuilder -> httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider));
		}
		restClient = builder.build();
	}

	public static ElasticLowerClient getInstance(String hosts, String user, String password) {
		return CLIENTS.computeIfAbsent(hosts, h -> new ElasticLowerClient(h, user, password));
	}

	/**
	 * 通过 _bulk 接口一次写入多条文档
	 */
	public void insertList(List<String> documents, String index, String type) throws IOException {
		// Every document shares one action line, for example
		// {"index":{"_index":"logs","_type":"_doc"}}. _type is left out when type is blank.
		Var meta = new Var();
		meta.put("_index", index);
		if (LX.isNotEmpty(type)) {
			meta.put("_type", type);
		}
		Var action = new Var();
		action.put("index", meta);
		String actionLine = LX.toJSONString(action);
		StringBuilder body = new StringBuilder();
		for (String document : documents) {
			// The bulk body is newline-delimited JSON ending in a newline, so each document must
			// fit on a single line.
			body.append(actionLine).append('\n').append(document).append('\n');
		}
		Request request = new Request("POST", "/_bulk");
		request.setJsonEntity(body.toString());
		restClient.performRequest(request);
	}
}
