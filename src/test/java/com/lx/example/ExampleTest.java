/*
 * Base for the example's integration tests. It starts ExampleApplication on a random port and
 * gives subclasses helpers to log in, send a JSON request with optional Authorization and firmId
 * headers, and read the answer as a Var.
 */
package com.lx.example;

import com.lx.entity.UserInfo;
import com.lx.entity.Var;
import com.lx.util.LX;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

/**
 * The example application started on a free port; the tests call it as a client would.
 */
@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
abstract class ExampleTest {

    @Autowired
    protected TestRestTemplate rest;

    protected String login(String userId) {
        UserInfo user = new UserInfo();
        user.setUserId(userId);
        // Every test user gets user type "1"; only the id differs.
        user.setUserType("1");
        return rest.postForObject("/login", user, String.class);
    }

    protected String send(HttpMethod method, String url, String token, String firmId, Object body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        if (token != null) {
            // The token is sent as it is, with no scheme prefix.
            headers.set("Authorization", token);
        }
        if (firmId != null) {
            headers.set("firmId", firmId);
        }
        // Returns the raw body even for error statuses, since TestRestTemplate does not throw on
        // 4xx or 5xx; tests read codes from the JSON.
        return rest.exchange(url, method, new HttpEntity<>(body, headers), String.class).getBody();
    }

    /** the JSON answer as a map */
    protected Var call(HttpMethod method, String url, String token, String firmId, Object body) {
        return LX.toMap(send(method, url, token, firmId, body));
    }
}
