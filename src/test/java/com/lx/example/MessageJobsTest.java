/*
 * Integration tests of delayed messages. Each sends a message through /mq naming an ExampleService
 * method, then watches ExampleService.CALLS to time when that method ran. The failure case also
 * checks the alert mail caught by a GreenMail SMTP server.
 */
package com.lx.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.http.HttpMethod.POST;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.lx.util.LX;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The broker is the stand-in of stubs/; GreenMail on 127.0.0.1:3025 is the SMTP server of the settings */
class MessageJobsTest extends ExampleTest {

    /**
     * Static and started once per class so it runs before the application sends any mail.
     */
    private static final GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP);

    @BeforeAll
    static void startMail() {
        greenMail.start();
        // Creates the account lx_example@localhost with password secret, so authenticated SMTP
        // logins with that pair succeed.
        greenMail.setUser("lx_example@localhost", "secret");
    }

    @AfterAll
    static void stopMail() {
        greenMail.stop();
    }

    /** sends a message naming a method of ExampleService and returns the milliseconds after which the method ran */
    private List<Long> sendAndWatch(String method, String delays, long seconds) throws InterruptedException {
        // A fresh random msg keeps this run's CALLS entries apart from those of earlier runs.
        String msg = LX.uuid32();
        long start = System.currentTimeMillis();
        send(POST, "/mq?method=" + method + "&msg=" + msg + "&" + delays, login("sender"), null, null);
        List<Long> runs = new ArrayList<>();
        while (System.currentTimeMillis() - start < seconds * 1000) {
            // The inner loop catches up when several runs land between polls, recording one
            // timestamp per new matching entry. Timings are accurate to about 20 ms.
            while (Collections.frequency(ExampleService.CALLS, method + ":" + msg) > runs.size()) {
                runs.add(System.currentTimeMillis() - start);
            }
            Thread.sleep(20);
        }
        return runs;
    }

    @Test
    void aDelayedMessageRunsItsMethodAfterTheDelay() throws Exception {
        List<Long> runs = sendAndWatch("hello", "delay=2", 4);
        assertThat(runs).hasSize(1);
        // delay=2 is seconds, so the run is expected near 2000 ms, with slack up to 3500.
        assertThat(runs.get(0)).isBetween(1900L, 3500L);
    }

    @Test
    void aMessageWithoutMsgRunsTheMethodWithoutArguments() throws Exception {
        send(POST, "/mq?method=tick&delay=0", login("sender"), null, null);
        Thread.sleep(1500);
        assertThat(ExampleService.CALLS).contains("tick:null");
    }

    @Test
    void aFailingMethodIsRetriedAfterEachDelayThenMailed() throws Exception {
        // Delay 0 followed by retries after 1 and 2 seconds gives three runs about 1000 and 2000
        // ms apart.
        List<Long> runs = sendAndWatch("fail", "delay=0&retry=1,2", 5);
        assertThat(runs).hasSize(3);
        assertThat(runs.get(1) - runs.get(0)).isBetween(900L, 1900L);
        assertThat(runs.get(2) - runs.get(1)).isBetween(1900L, 2900L);
        // After the last failed retry a mail is expected within 3 seconds, addressed to
        // ops@localhost.
        assertThat(greenMail.waitForIncomingEmail(3000, 1)).isTrue();
        MimeMessage mail = greenMail.getReceivedMessages()[0];
        assertThat(mail.getSubject()).endsWith("MQ消息推送失败!示例消息 fail");
        assertThat(mail.getAllRecipients()[0].toString()).isEqualTo("ops@localhost");
    }
}
