/*
 * Target methods for the example. hello, tick and fail are named by delayed messages and append
 * "method:msg" to the concurrent CALLS list, so tests can count runs while other threads add to
 * it. work holds the Redis lock keyed by its key argument while it sleeps, and greet is called
 * reflectively through /invoke.
 */
package com.lx.example;

import com.lx.entity.UserInfo;
import com.lx.utils.OS;
import com.lx.utils.lock.Lock;
import com.lx.utils.lock.LockKey;
import com.lx.utils.mq.MqInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 延时消息调用的方法, 加锁的方法, 反射调用的方法
 */
@Component
public class ExampleService {

    private static final Logger log = LoggerFactory.getLogger(ExampleService.class);

    /** 消息方法的调用记录: 方法名:消息 */
    public static final List<String> CALLS = new CopyOnWriteArrayList<>();

    public void hello(String msg) {
        log.info("hello 收到消息: {}", msg);
        CALLS.add("hello:" + msg);
    }

    public void tick() {
        log.info("tick 没有消息");
        CALLS.add("tick:null");
    }

    public void fail(String msg) {
        log.info("fail 收到消息: {}", msg);
        CALLS.add("fail:" + msg);
        // Records before throwing, so every attempt, retries included, shows up in CALLS and
        // fails.
        throw new IllegalStateException("fail 总是失败");
    }

    /**
     * With timetOut 200, a second caller with the same key polls about 200 ms before it is refused
     * with code 50001.
     */
    @Lock(keyPrex = "lx_example:lock", timetOut = 200, errorMessage = "操作正在进行,请稍后再试!")
    public String work(@LockKey String key, long millis) throws InterruptedException {
        Thread.sleep(millis);
        return key;
    }

    public String greet(UserInfo user, int times) {
        // For example, user u9 with times 2 gives "hi u9 hi u9 ", and trim drops the trailing
        // space.
        return ("hi " + user.getUserId() + " ").repeat(times).trim();
    }

    /** 发给本服务 exampleService 的延时消息 */
    public static class ExampleMessage extends MqInfo {

        public ExampleMessage(String methodName, long delay, long[] retryList) {
            // Passes this application's name, the bean name exampleService and the method name to
            // MqInfo, with the method name also in the title.
            super("示例消息 " + methodName, delay, retryList, OS.getApplicationName(), "exampleService", methodName);
        }
    }
}
