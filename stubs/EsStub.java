/*
 * Stand-in for Elasticsearch, for the example and the tests, not part of lx-utils: the JDK's HTTP server with the documents in memory.
 * POST /_bulk takes the newline-delimited body (an "index" action line, then the document) and keeps each document under its _index;
 * GET /<index>/_search answers the documents of that index as hits.
 * Run alone: java stubs/EsStub.java [port]   (default 9200)
 */
package com.lx.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class EsStub {

    private static final Pattern INDEX = Pattern.compile("\"_index\"\\s*:\\s*\"([^\"]*)\"");

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 9200);
        System.out.println("Elasticsearch stand-in on 127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port) throws IOException {
        Map<String, List<String>> indices = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String answer;
            int status = 200;
            if ("POST".equals(exchange.getRequestMethod()) && "/_bulk".equals(path)) {
                List<String> lines = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).lines()
                        .filter(line -> !line.isBlank()).collect(Collectors.toList());
                List<String> items = new ArrayList<>();
                // Lines pair as action then document, so an action without a document line, such
                // as a delete, which real Elasticsearch allows, shifts the later pairs; each item
                // claims 201.
                for (int i = 0; i + 1 < lines.size(); i += 2) {
                    Matcher matcher = INDEX.matcher(lines.get(i));
                    String index = matcher.find() ? matcher.group(1) : "";
                    indices.computeIfAbsent(index, k -> new CopyOnWriteArrayList<>()).add(lines.get(i + 1));
                    items.add("{\"index\":{\"_index\":\"" + index + "\",\"status\":201}}");
                }
                answer = "{\"errors\":false,\"items\":[" + String.join(",", items) + "]}";
            } else if ("GET".equals(exchange.getRequestMethod()) && path.endsWith("/_search")) {
                String index = path.substring(1, path.length() - "/_search".length());
                // Every document of the index comes back, ignoring any query and Elasticsearch's
                // default ten-hit limit; an unknown index answers 200 with no hits, not 404.
                List<String> documents = indices.getOrDefault(index, List.of());
                answer = "{\"hits\":{\"total\":{\"value\":" + documents.size() + "},\"hits\":["
                        + documents.stream().map(d -> "{\"_index\":\"" + index + "\",\"_source\":" + d + "}").collect(Collectors.joining(","))
                        + "]}}";
            } else {
                status = 404;
                answer = "{\"error\":\"not served by the stand-in\"}";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }
}
