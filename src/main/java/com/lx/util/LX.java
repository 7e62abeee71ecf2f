/*
 * Static helpers used across the code: emptiness checks that throw ServiceException, random ids,
 * MD5 hex digests, Base64 decoding, date formatting, and JSON conversion through one shared
 * Jackson mapper. The JSON methods use SneakyThrows, so Jackson's checked exceptions reach callers
 * unchecked.
 */
package com.lx.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lx.entity.Var;
import com.lx.util.exception.ServiceException;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import lombok.SneakyThrows;

import org.springframework.util.DigestUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * 常用工具
 */
public class LX {

    /**
     * Unknown JSON properties are ignored instead of failing, so toMap, toList and toObj accept
     * payloads that carry extra fields.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /** 本机IP */
    public static final String CURRENT_IP = currentIp();

    /** null、空白字符串、空集合、空Map、空数组 */
    public static boolean isEmpty(Object obj) {
        // Text is checked first because ObjectUtils.isEmpty alone would treat a whitespace-only
        // string such as " " as not empty.
        return obj instanceof CharSequence ? !StringUtils.hasText((CharSequence) obj) : ObjectUtils.isEmpty(obj);
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }

    /** 为空时抛出业务异常 */
    public static void exObj(Object obj, String msg) {
        exMsg(isEmpty(obj), msg);
    }

    public static void exMsg(String msg) {
        throw new ServiceException(msg);
    }

    /** 条件成立时抛出业务异常 */
    public static void exMsg(boolean condition, String msg) {
        if (condition) {
            exMsg(msg);
        }
    }

    public static String uuid32() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Takes a prefix of the 32 hex characters, so length must be 0 to 32. For example, 8 gives the
     * first 8 characters, while 33 throws StringIndexOutOfBoundsException.
     */
    public static String uuid32(int length) {
        return uuid32().substring(0, length);
    }

    public static String md5(String text) {
        // Returns 32 lowercase hex characters for the UTF-8 bytes; null text throws
        // NullPointerException.
        return DigestUtils.md5DigestAsHex(text.getBytes(StandardCharsets.UTF_8));
    }

    @SneakyThrows
    public static String toJSONString(Object obj) {
        return OBJECT_MAPPER.writeValueAsString(obj);
    }

    @SneakyThrows
    public static Var toMap(String json) {
        return OBJECT_MAPPER.readValue(json, Var.class);
    }

    @SneakyThrows
    public static <T> List<T> toList(Class<T> type, String json) {
        return OBJECT_MAPPER.readValue(json, OBJECT_MAPPER.getTypeFactory().constructCollectionType(List.class, type));
    }

    /** 转换为指定类型 */
    public static <T> T toObj(Class<T> type, Object obj) {
        // Converts in memory rather than from a JSON string. For example, a Map holding userId
        // becomes a UserInfo.
        return OBJECT_MAPPER.convertValue(obj, type);
    }

    /** Base64解码为UTF-8文本 */
    public static String decode(String text) {
        return new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
    }

    /** 当前时间 */
    public static String getDate(String pattern) {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern));
    }

    /**
     * Falls back to the loopback address when the local host cannot be resolved, so loading the
     * class does not fail over CURRENT_IP.
     */
    private static String currentIp() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            return "127.0.0.1";
        }
    }
}
