/*
 * Around advice for methods annotated with Lock. It builds a Redis key from the annotation's
 * prefix and the LockKey parameters, then retries SET-if-absent with an expiry every 50 ms until
 * it wins or the wait budget runs out. It then runs the method and afterwards deletes the key only
 * if it still holds the random value this call wrote.
 */
package com.lx.utils.lock;

import com.lx.util.LX;
import com.lx.util.exception.ResultServiceException;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * 方法锁: 锁名为 keyPrex 加上 @LockKey 参数(或其 keyField 属性)的值, 存于Redis
 */
@Aspect
@Component
public class LockAspect {

	@Autowired
	private StringRedisTemplate stringRedisTemplate;

	@Around("@annotation(lock)")
	public Object around(ProceedingJoinPoint point, Lock lock) throws Throwable {
		Method method = ((MethodSignature) point.getSignature()).getMethod();
		Annotation[][] parameterAnnotations = method.getParameterAnnotations();
		Object[] args = point.getArgs();
		StringBuilder key = new StringBuilder(lock.keyPrex());
		for (int i = 0; i < args.length; i++) {
			for (Annotation annotation : parameterAnnotations[i]) {
				if (annotation instanceof LockKey) {
					String[] keyFields = ((LockKey) annotation).keyField();
					// A LockKey without keyField appends the argument itself. For example, prefix
					// lx_example:lock with key "a" gives lx_example:lock:a. Otherwise each named
					// bean property is appended in order.
					if (keyFields.length == 0) {
						key.append(":").append(args[i]);
					}
					for (String keyField : keyFields) {
						key.append(":").append(new BeanWrapperImpl(args[i]).getPropertyValue(keyField));
					}
				}
			}
		}
		String value = LX.uuid32();
		// timetOut is a wait budget in milliseconds, while lockTime is the key's expiry in
		// seconds; a method running past the expiry can lose the key.
		long end = System.currentTimeMillis() + lock.timetOut();
		while (!stringRedisTemplate.opsForValue().setIfAbsent(key.toString(), value, lock.lockTime(), TimeUnit.SECONDS)) {
			if (System.currentTimeMillis() > end) {
				// A caller that cannot get the key in time receives code 50001 with the
				// annotation's errorMessage.
				throw new ResultServiceException(50001, lock.errorMessage(), null);
			}
			Thread.sleep(50);
		}
		try {
			return point.proceed();
		} finally {
			//只释放自己持有的锁
			if (value.equals(stringRedisTemplate.opsForValue().get(key.toString()))) {
				stringRedisTemplate.delete(key.toString());
			}
		}
	}
}
