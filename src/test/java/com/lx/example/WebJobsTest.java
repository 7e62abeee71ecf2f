/*
 * Integration tests of the web layer: token login with one live token per user, CORS preflight
 * answers and tenant context, signed-request checks and decoding, handler failures turned into
 * Result codes, reflective invocation with argument conversion, and the published API docs. Every
 * check goes over HTTP through the ExampleTest helpers and reads codes from the JSON answer.
 */
package com.lx.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.http.HttpMethod.PUT;

import com.lx.entity.Var;
import com.lx.util.LX;
import com.lx.utils.web.SecurityFilter;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

class WebJobsTest extends ExampleTest {

    @Test
    void tokenLoginKeepsOneTokenPerUser() {
        // No token at all gets code 20006, the same as the stale and unknown tokens below.
        assertThat(call(GET, "/user", null, null, null).get("code")).isEqualTo(20006);
        String userId = LX.uuid32();
        String first = login(userId);
        assertThat(call(GET, "/user", first, null, null).getStr("userId")).isEqualTo(userId);
        // The second login makes the first token invalid while the new one works.
        String second = login(userId);
        assertThat(call(GET, "/user", first, null, null).get("code")).isEqualTo(20006);
        assertThat(call(GET, "/user", second, null, null).getStr("userId")).isEqualTo(userId);
        assertThat(call(GET, "/user", "no-such-token", null, null).get("code")).isEqualTo(20006);
    }

    @Test
    void gateAnswersCorsAndHandsOnTheTenantContext() {
        // A preflight without Origin gets 204 with no body and allowed methods that include POST.
        ResponseEntity<String> options = rest.exchange("/user", HttpMethod.OPTIONS, null, String.class);
        assertThat(options.getStatusCode()).isEqualTo(HttpStatus.NO_CONTENT);
        assertThat(options.getBody()).isNull();
        assertThat(options.getHeaders().getFirst("Access-Control-Allow-Methods")).contains("POST");
        HttpHeaders origin = new HttpHeaders();
        origin.setOrigin("http://localhost:3000");
        assertThat(rest.exchange("/user", HttpMethod.OPTIONS, new HttpEntity<>(origin), String.class).getHeaders().getAccessControlAllowOrigin()).isEqualTo("http://localhost:3000");
        origin.setOrigin("https://other.example");
        assertThat(rest.exchange("/user", HttpMethod.OPTIONS, new HttpEntity<>(origin), String.class).getHeaders().getAccessControlAllowOrigin()).isNull();

        String token = login("context-user");
        // firmId firm2 selects that tenant's title "firm two", while no firmId gives "default".
        Var tenant = call(GET, "/context", token, "firm2", null);
        assertThat(tenant.getStr("userId")).isEqualTo("context-user");
        assertThat(tenant.getStr("firmId")).isEqualTo("firm2");
        assertThat(tenant.getStr("title")).isEqualTo("firm two");
        // The trace id is expected to be exactly 10 characters.
        assertThat(tenant.getStr("traceId")).hasSize(10);
        assertThat(call(GET, "/context", token, null, null).getStr("title")).isEqualTo("default");
    }

    @Test
    void signedRequestsAreCheckedAndDecoded() throws Exception {
        String token = login("signer");
        String data = Base64.getEncoder().encodeToString("{\"hello\":\"世界\"}".getBytes(StandardCharsets.UTF_8));
        Var signed = new Var();
        signed.put("timestamp", System.currentTimeMillis());
        signed.put("nonce", LX.uuid32());
        signed.put("data", data);
        // Signs a JSON round-tripped copy of the body with the token added; the body sent does not
        // carry the token.
        Var forSign = LX.toMap(LX.toJSONString(signed));
        forSign.put("token", token);
        signed.put("sign", SecurityFilter.generateSignature(forSign));
        assertThat(call(POST, "/echo", token, "signed", signed).getStr("hello")).isEqualTo("世界");
        // Replaying the same nonce is refused even though the signature is still valid.
        assertThat(call(POST, "/echo", token, "signed", signed).getStr("message")).isEqualTo("nonce已使用,不能重复调用接口");

        // Changing the first character breaks the signature and gives code 20001.
        signed.put("sign", "X" + signed.getStr("sign").substring(1));
        assertThat(call(POST, "/echo", token, "signed", signed)).containsEntry("code", 20001).containsEntry("message", "方法签名认证失败!");
        // The signature is still the altered one and the nonce already used, yet the time message
        // comes back, so the time check answers first. Both 16 minutes ago and 17 minutes ahead
        // are outside the 15-minute window.
        signed.put("timestamp", System.currentTimeMillis() - 16 * 60000);
        assertThat(call(POST, "/echo", token, "signed", signed).getStr("message")).isEqualTo("时间大于15分钟,不能调用接口");
        signed.put("timestamp", System.currentTimeMillis() + 17 * 60000);
        assertThat(call(POST, "/echo", token, "signed", signed).getStr("message")).isEqualTo("时间大于15分钟,不能调用接口");
        // Without firmId signed, a plain PUT is echoed without any signature check.
        assertThat(call(PUT, "/echo", token, null, Map.of("hello", "put")).getStr("hello")).isEqualTo("put");
        signed.put("timestamp", System.currentTimeMillis());
        signed.remove("nonce");
        // The signature is still altered, yet the missing-nonce message comes back, so that check
        // answers before the signature check.
        assertThat(call(POST, "/echo", token, "signed", signed).getStr("message")).isEqualTo("nonce不能为空!");
    }

    @Test
    void handlerFailuresComeBackAsResults() {
        String token = login("failing");
        // current 0 fails PageInfo's validation, answered with code 50002 and the field's message.
        Var invalid = call(POST, "/items", token, null, Map.of("current", 0, "size", 2));
        assertThat(invalid.get("code")).isEqualTo(50002);
        assertThat(invalid.getStr("message")).contains("current: 第几页不能小于1");
        // A missing required parameter gives 50003, and a body that is not JSON gives 50004.
        assertThat(call(GET, "/param", token, null, null).get("code")).isEqualTo(50003);
        assertThat(call(POST, "/echo", token, null, "{not json").get("code")).isEqualTo(50004);
        // ResultServiceException keeps its own code and data, while a plain ServiceException comes
        // back as 50001.
        assertThat(call(GET, "/fail?code=40001", token, null, null)).containsEntry("code", 40001).containsEntry("data", 40001);
        assertThat(call(GET, "/fail?code=0", token, null, null).get("code")).isEqualTo(50001);
    }

    @Test
    void invokeConvertsArgumentsToTheDeclaredTypes() {
        Var reflection = new Var();
        reflection.put("className", ExampleService.class.getName());
        reflection.put("methodName", "greet");
        reflection.put("parameterTypes", List.of("com.lx.entity.UserInfo", "int"));
        // The map is converted to UserInfo and the string "2" to int, so greet returns "hi u9 hi
        // u9", serialized as a JSON string.
        reflection.put("paramters", List.of(Map.of("userId", "u9"), "2"));
        assertThat(send(POST, "/invoke", login("invoker"), null, reflection)).isEqualTo("\"hi u9 hi u9\"");
        // Without parameterTypes or paramters, String.isEmpty is invoked with no arguments and the
        // answer is true.
        assertThat(send(POST, "/invoke", login("invoker"), null, Map.of("className", "java.lang.String", "methodName", "isEmpty"))).isEqualTo("true");
    }

    @Test
    void apiDocsListTheHandlersWithTheDefaultHeaders() {
        // The generated api-docs must list /context and a firmId header parameter, and the
        // doc.html page must load.
        String docs = rest.getForObject("/v2/api-docs", String.class);
        assertThat(docs).contains("\"/context\"", "\"name\":\"firmId\"", "\"in\":\"header\"");
        assertThat(rest.getForEntity("/doc.html", String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
    }
}
