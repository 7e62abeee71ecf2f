/*
 * Gives static code access to Spring's application context, its environment and a per-thread
 * context map. Spring fills the two static fields through the aware callbacks when it creates this
 * bean. Request code stores user info, firm id and other values in the thread's map and clears it
 * with remove. Property lookups try a firm-prefixed key before the plain one. Trace ids live in
 * the SLF4J MDC. invoke calls a named method reflectively and returns the result as JSON.
 */
package com.lx.utils;

import com.lx.entity.UserInfo;
import com.lx.util.LX;
import com.lx.utils.constant.DefaultBaseConstant;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Configuration
public class OS implements BeanPostProcessor, ApplicationContextAware, EnvironmentAware {

    private static final Logger log = LoggerFactory.getLogger(OS.class);

    /**
     * Each thread lazily gets its own small map on first access, so get and put never see a null
     * map.
     */
    private static final ThreadLocal<Map<String, Object>> tl = new ThreadLocal<Map<String, Object>>() {
        //每个线程初始化自己的上下文 Map
        @Override
        protected Map<String, Object> initialValue() {
            return new HashMap<>(4);
        }
    };

    /**
     * These are null until Spring calls setEnvironment and setApplicationContext, so the static
     * getters return null before then.
     */
    private static Environment environment;
    private static ApplicationContext applicationContext;

    /**
     * The cast is unchecked, so a wrong expected type fails at the caller's assignment. A missing
     * key returns null.
     */
    public static <T> T get(String key) {
        return (T) tl.get().get(key);
    }

    public static void put(String key, Object obj) {
        tl.get().put(key, obj);

    }

    /**
     * Stores the given map reference as this thread's context, for example a map handed over from
     * another thread.
     */
    public static void set(Map<String, Object> map) {
        tl.set(map);
    }

    /**
     * The next access on this thread creates a fresh empty map.
     */
    public static void remove() {
        tl.remove();
    }


    public static void setUserInfo(UserInfo userInfo) {
        put(DefaultBaseConstant.USER_INFO, userInfo);
    }

    public static UserInfo getUserInfo() {
        // Never returns null: with no user stored it returns a new UserInfo on every call. That
        // object is not put into the map, so changes made to it are lost.
        return Optional.ofNullable((UserInfo) get(DefaultBaseConstant.USER_INFO)).orElse(new UserInfo());
    }

    public static String getUserId() {
        return getUserInfo().getUserId();
    }


    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        OS.applicationContext = applicationContext;
    }

    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    @Override
    public void setEnvironment(Environment environment) {
        OS.environment = environment;
    }

    public static Environment getEnvironment() {
        return environment;
    }

    public static Object getBean(String name) {
        return applicationContext.getBean(name);
    }


    public static <T> T getBean(Class<T> t) {
        return applicationContext.getBean(t);
    }

    public static void setFirmId(String firmId) {
        put(DefaultBaseConstant.FIRM_ID, firmId);
    }

    public static String getFirmId() {
        return get(DefaultBaseConstant.FIRM_ID);
    }


    public static String getProperty(String key) {
        LX.exObj(environment, "请在程序初始化之后调用此方法!");
        // With firm id f1 and key a.b, a defined f1.a.b wins over a.b. With no firm id, the
        // concatenation yields null.a.b, so the lookup normally falls through to the plain key.
        if (environment.containsProperty(getFirmId() + "." + key)) {
            return environment.getProperty(getFirmId() + "." + key);
        }
        return environment.getProperty(key);
    }

    public static String getProperty(String key, String defaultValue) {
        return Optional.ofNullable(getProperty(key)).orElse(defaultValue);
    }

    public static int getIntProperty(String key, String defaultValue) {
        // The default is passed as text and parsed too. A non-numeric value throws
        // NumberFormatException.
        return Integer.parseInt(getProperty(key, defaultValue));
    }


    public static String getApplicationName() {
        return getProperty("spring.application.name");
    }

    public static String getEnv() {
        return getProperty("spring.profiles.active");
    }


    public static void setLogTraceId() {
        // Puts a new id from LX.uuid32 under requestId in the MDC, so this thread's log lines
        // carry it.
        setLogTraceId(LX.uuid32(10));
    }

    public static void setLogTraceId(String requestId) {
        MDC.put("requestId", requestId);
    }

    public static String getLogTraceId() {
        return MDC.get("requestId");
    }

    public static void setChildThreadLocal() {
        // Copies this thread's MDC requestId into its context map so the id can travel with the
        // map to another thread. set stores the same map instance again.
        Map<String, Object> map = tl.get();
        map.put("requestId", MDC.get("requestId"));
        set(map);
    }


    public static Object invoke(TestReflcection reflection) throws Exception {
        // Uses a bean of that class if the context has one. Otherwise it builds a plain instance
        // with BeanUtils.instantiateClass, which gets no Spring injection.
        Object o = applicationContext.getBeanProvider(toClass(reflection.getClassName())).getIfAvailable(() -> BeanUtils.instantiateClass(toClass(reflection.getClassName())));
        Method declaredMethod = null;
        if (LX.isNotEmpty(reflection.getParameterTypes())) {
            Class[] parameterClasses = reflection.getParameterTypes().stream().map(OS::toClass).collect(Collectors.toList()).toArray(new Class[reflection.getParameterTypes().size()]);
            Object[] paramters = reflection.getParamters();
            for (int i = 0; i < parameterClasses.length; i++) {
                //参数类型与方法声明的参数类型不兼容时进行转换
                if (!parameterClasses[i].isAssignableFrom(paramters[i].getClass())) {
                    paramters[i] = LX.toObj(parameterClasses[i], paramters[i]);
                }
            }
            // getDeclaredMethod finds only methods declared on the object's own runtime class, not
            // inherited ones. setAccessible below also allows private methods.
            declaredMethod = o.getClass().getDeclaredMethod(reflection.getMethodName(), parameterClasses);
        } else {
            declaredMethod = o.getClass().getDeclaredMethod(reflection.getMethodName());
        }
        LX.exObj(declaredMethod, "未查询到方法");
        declaredMethod.setAccessible(true);
        return LX.toJSONString(declaredMethod.invoke(o, reflection.getParamters()));
    }


    /**
     * Request shape for invoke. Each parameterTypes entry is a name toClass accepts, listed in the
     * same order as the arguments in paramters.
     */
    @Data
    public static class TestReflcection {
        private String className;
        private String methodName;
        private List<String> parameterTypes;
        private Object[] paramters;
    }

    static Class toClass(String className) {
        try {
            // Primitive names are mapped by hand because Class.forName cannot load them. "int"
            // gives Integer.TYPE, while "java.lang.Integer" loads the wrapper class.
            switch (className) {
                case "boolean":
                    return Boolean.TYPE;
                case "char":
                    return Character.TYPE;
                case "int":
                    return Integer.TYPE;
                case "long":
                    return Long.TYPE;
                case "double":
                    return Double.TYPE;
                case "float":
                    return Float.TYPE;
                case "byte":
                    return Byte.TYPE;
                case "short":
                    return Short.TYPE;
                default:
                    return Class.forName(className);
            }
        } catch (ClassNotFoundException e) {
            LX.exMsg("获取对象失败:" + e);
        }
        return null;
    }

}
