/*
 * Sends logs through /log to an EsStub HTTP server, then polls its search endpoint until the day's
 * index holds two documents. It also checks that the entry with an empty index was not written.
 */
package com.lx.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.http.HttpMethod.POST;

import com.lx.stubs.EsStub;
import com.lx.util.LX;
import com.sun.net.httpserver.HttpServer;

import java.util.Map;

import org.junit.jupiter.api.Test;

class LogShippingTest extends ExampleTest {

    @Test
    void logsReachTheIndexOfTheDayAndOnesWithoutIndexAreDropped() throws Exception {
        // Port 0 lets the server pick a free port, which is read back into esHosts.
        HttpServer es = EsStub.start(0);
        try {
            String hosts = "127.0.0.1:" + es.getAddress().getPort();
            String token = login("logger");
            // Blank index, so this entry must never reach the searched index.
            send(POST, "/log", token, null, Map.of("esHosts", hosts, "index", "", "type", "_doc", "msg", "{\"n\":3}"));
            send(POST, "/log", token, null, Map.of("esHosts", hosts, "index", "applog", "type", "_doc", "msg", "{\"n\":1}"));
            send(POST, "/log", token, null, Map.of("esHosts", hosts, "index", "applog", "type", "_doc", "msg", "{\"n\":2}"));
            // The index name is the prefix plus today's date as yyyyMMdd, so applog followed by
            // eight digits.
            String search = "http://" + hosts + "/applog" + LX.getDate("yyyyMMdd") + "/_search";
            String found = "";
            // Polls up to 75 times at 200 ms each, about 15 seconds, stopping once the hit total
            // is 2.
            for (int i = 0; i < 75 && !found.contains("\"value\":2"); i++) {
                Thread.sleep(200);
                found = rest.getForObject(search, String.class);
            }
            assertThat(found).contains("\"value\":2", "{\"n\":1}", "{\"n\":2}").doesNotContain("{\"n\":3}");
        } finally {
            es.stop(0);
        }
    }
}
