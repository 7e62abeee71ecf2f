/*
 * Checks that the lock on ExampleService.work refuses a second call with the same key, lets other
 * keys through, and frees the key afterwards.
 */
package com.lx.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.http.HttpMethod.GET;

import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

class LockTest extends ExampleTest {

    @Test
    void aHeldKeyRefusesTheSecondCallUntilItIsLetGo() throws Exception {
        String token = login("locker");
        CompletableFuture<String> first = CompletableFuture.supplyAsync(() -> send(GET, "/lock?key=a&millis=1500", token, null, null));
        // The first call holds key a for 1500 ms. Starting 500 ms in, the second call waits out
        // its 200 ms budget and is refused.
        Thread.sleep(500);
        String refused = send(GET, "/lock?key=a&millis=0", token, null, null);
        assertThat(refused).contains("\"code\":50001", "操作正在进行,请稍后再试!");
        assertThat(send(GET, "/lock?key=b&millis=0", token, null, null)).isEqualTo("b");
        assertThat(first.get()).isEqualTo("a");
        // Once the first call has returned, key a can be taken again.
        assertThat(send(GET, "/lock?key=a&millis=0", token, null, null)).isEqualTo("a");
    }
}
