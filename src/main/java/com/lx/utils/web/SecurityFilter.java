/*
 * Servlet filter on every URL that handles CORS, login checks, optional request signing, and
 * request and response logging. Each request gets CORS headers, and preflight OPTIONS requests end
 * with 204. Other requests then set the trace id and firm id in the OS context, and either pass
 * straight through on excluded paths or resolve the user from the Authorization token through
 * AuthUtil. The body is read once, logged, and replayed through a WrappedHttpServletRequest
 * holding either the original bytes or, for signed POST requests, the verified and decoded data
 * field. The response is buffered in a ResponseWrapper so it can be logged before being copied to
 * the client, and the finally block clears the per-request context because servlet threads are
 * reused.
 */
package com.lx.utils.web;

import com.lx.entity.Result;
import com.lx.entity.UserInfo;
import com.lx.entity.Var;
import com.lx.util.LX;
import com.lx.utils.OS;
import com.lx.utils.constant.DefaultBaseConstant;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ReadListener;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.util.StreamUtils;

@Configuration
@ConditionalOnProperty(name = "securityFilter.enable", havingValue = "true", matchIfMissing = true)
@WebFilter(urlPatterns = "/*", filterName = "SecurityFilter")
public class SecurityFilter implements Filter {
    private Logger log = LoggerFactory.getLogger(SecurityFilter.class);

    public static final String POST = "POST";
    public static final String GET = "GET";
    @Autowired
    private AuthUtil authUtil;
    /**
     * Records used nonces for the replay check in checkSign.
     */
    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) {
        HttpServletRequest request = (HttpServletRequest)servletRequest;
        HttpServletResponse response = (HttpServletResponse)servletResponse;
        try {
            String origin = request.getHeader("origin");
            // The origin is echoed back only when the whole string matches the configured regex,
            // since String.matches requires a full match; other origins get no Allow-Origin
            // header.
            if (LX.isNotEmpty(origin) && origin.matches(OS.getProperty("server.cors.origin.pattern", ""))) {//只允许配置的来源
                response.setHeader("Access-Control-Allow-Origin", origin);
            }
            response.setHeader("Access-Control-Allow-Credentials", "true");
            response.setHeader("Access-Control-Allow-Methods", "GET, HEAD, POST, PUT, PATCH, DELETE, OPTIONS");
            response.setHeader("Access-Control-Max-Age", "86400");
            response.setHeader("Access-Control-Allow-Headers", "*");
            // Preflight requests stop here with 204 and the CORS headers above, before
            // authentication, because browsers send them without credentials.
            if (HttpMethod.OPTIONS.toString().equals(request.getMethod())) {
                response.setStatus(HttpStatus.NO_CONTENT.value());
                return;
            }
            OS.setLogTraceId();
            OS.setFirmId(request.getHeader(DefaultBaseConstant.FIRM_ID));
            String url = request.getServletPath();
            String notAuthAndEncryption = OS.getProperty(DefaultBaseConstant.SERVER_NOTAUTHANDENCRYPTION);
            // Paths matching this regex skip the user lookup, body logging, signature check and
            // response buffering entirely.
            if(LX.isNotEmpty(notAuthAndEncryption) && url.matches(notAuthAndEncryption)){//不认证, 不解密
                filterChain.doFilter(request, response);
                return;
            }
            UserInfo userInfo = authUtil.getUserInfo(request);

            log.info("用户信息: "+userInfo);
            // A missing user is rejected with code 20006 unless the path matches the not-auth
            // regex; matching paths continue with no user in the context.
            if(LX.isEmpty(userInfo) && !url.matches(OS.getProperty(DefaultBaseConstant.SERVER_NOTAUTH))){
                setReturnInfo(response, Result.err(20006, "请重新登录!"));
                return;
            }
            OS.setUserInfo(userInfo);
            String dataJson = "";
            // A body stream can be consumed only once, so POST, PUT and PATCH bodies are read into
            // a string here and replayed through the wrapper. For other methods the parameter map
            // is serialized to JSON, and that JSON becomes the wrapper's body.
            if(Arrays.asList(POST, "PUT", "PATCH").contains(request.getMethod())) {//post, put, patch请求参数为json
                dataJson = StreamUtils.copyToString(request.getInputStream(), Charset.forName("UTF-8"));
            }else{
                dataJson = LX.toJSONString(request.getParameterMap());
            }
            log.info("开始调用==>" + url + " 参数:{}", dataJson);
            WrappedHttpServletRequest requestWrapper = null;
            // Only POST requests are signature-checked, and only when the encryption property is
            // "true". Controllers then see the decoded data field instead of the raw JSON.
            if(POST.equals(request.getMethod().toUpperCase()) && "true".equals(OS.getProperty(DefaultBaseConstant.SERVER_ENCRYPTION_AUTHENTICATION, "false"))) {
                requestWrapper = new WrappedHttpServletRequest(request, checkSign(request, dataJson));
            }else{
                requestWrapper = new WrappedHttpServletRequest(request, dataJson.getBytes(Charset.forName("UTF-8")));
            }
            ResponseWrapper wrapperResponse = new ResponseWrapper(response);
            // Downstream writes to the output stream land in the buffer, so nothing reaches the
            // client through that stream until the copy below.
            filterChain.doFilter(requestWrapper, wrapperResponse);
            byte[] content = wrapperResponse.getContent();
            // 判断是否有值
            if (content.length > 0) {
                String contentType = wrapperResponse.getContentType();
                //判断响应的内容是否是json
                if (contentType != null && contentType.contains("application/json")) {
                    String outBody = new String(content, "UTF-8");
                    // Logs at most the first 5000 characters of a JSON response to keep log
                    // entries bounded.
                    if (outBody != null && outBody.length() > 5000) {
                        log.info("响应参数:{}", outBody.substring(0, 5000));
                    } else {
                        log.info("响应参数:{}", outBody);
                    }
                }
                //把返回值输出到客户端
                ServletOutputStream out = response.getOutputStream();
                out.write(content);
                out.flush();
            }
        }catch (Exception e){
            log.error("过滤器错误:",e);
            // Any exception raised above, including a failed check in checkSign, becomes code
            // 20001, carrying the cause's message when there is a cause and the exception's own
            // message otherwise.
            setReturnInfo(response,new Result<>(20001, e.getCause()==null?e.getMessage():e.getCause().getMessage()));
        }finally {
            // Cleared in finally so the next request on the same pooled thread does not inherit
            // this request's trace id or OS context.
            MDC.remove("requestId");
            OS.remove();
        }
    }

    /**
     * 返回结果
     */
    private void setReturnInfo(HttpServletResponse response, Result info) {
        try {
            response.setCharacterEncoding("UTF-8");
            response.setContentType("application/json;charset=UTF-8");
            response.getWriter().write(LX.toJSONString(info));
        } catch (Exception e) {
            log.error("过滤器拦截失败!", e);
        }
    }

    private boolean isDev(HttpServletRequest request){
        // Lets the dev profile skip the signature check when the Authorization header is exactly
        // "0".
        return "dev".equals(OS.getProperty("spring.profiles.active")) && "0".equals(request.getHeader("Authorization"));
    }
    @Override
    public void destroy() {

    }

    //验证签名
    private byte[] checkSign(HttpServletRequest request, String dataJson) throws Exception {
        if(isDev(request)){
            return dataJson.getBytes(Charset.forName("UTF-8"));
        }
        LX.exObj(dataJson, "签名验证失败,没有入参");
        Var map = LX.toMap(dataJson);
        String timestamp = map.getStr("timestamp");
        LX.exObj(timestamp, "timestamp不能为空!");
        // The timestamp is in epoch milliseconds, and integer division truncates to whole minutes.
        // For example, a request 16 minutes old gives 960000 / 60000 = 16 > 15 and is rejected,
        // while 15 minutes 59 seconds gives 15 and passes.
        Long t = Long.parseLong(timestamp);
        boolean forMoreThan = Math.abs(System.currentTimeMillis() - t) / 60000 > 15;
        LX.exMsg(forMoreThan, "时间大于15分钟,不能调用接口");
        String nonce = map.getStr("nonce");
        LX.exObj(nonce, "nonce不能为空!");
        String token = request.getHeader("Authorization");
        //用token生成签名
        map.put("token", token);
        // Both sides are upper-cased, so the hex digest comparison ignores case.
        String sign = map.getStr("sign").toUpperCase();
        String s = generateSignature(map).toUpperCase();
        LX.exMsg(!sign.equals(s), "方法签名认证失败!");
        //nonce在时间窗口(前后各15分钟)内只能用一次
        LX.exMsg(!stringRedisTemplate.opsForValue().setIfAbsent("system-server:sign_nonce:" + nonce, timestamp, 32, TimeUnit.MINUTES), "nonce已使用,不能重复调用接口");
        return parseData(map.getStr("data"), request);
    }
    //生成签名
    public static String generateSignature(final Var data) throws Exception {
        Set<String> keySet = data.keySet();
        String[] keyArray = keySet.toArray(new String[keySet.size()]);
        Arrays.sort(keyArray);

        StringBuilder sb = new StringBuilder();
        for (String k : keyArray) {
            if ("sign".equals(k)) {
                continue;
            }
            if (data.getStr(k).trim().length() > 0) {// 参数值为空，则不参与签名
                if(sb.length() > 0){
                    sb.append("&");
                }
                sb.append(k).append("=").append(data.getStr(k).trim());
            }
        }
        return LX.md5(sb.toString());
    }


    //处理数据
    private byte[] parseData(String data, HttpServletRequest request){
        // A missing data field yields null, which the wrapper turns into an empty body.
        if(LX.isEmpty(data)){
            return null;
        }
        String newBody = LX.decode(data);
        byte[] reqBodyBytes = newBody.getBytes(Charset.forName("UTF-8"));
        log.info("实际请求参数:{}", newBody);
        // The decoded text becomes the body controllers read; checkSign is called only for POST,
        // so the other branches return null.
        if (POST.equals(request.getMethod())){
            return reqBodyBytes;
        }else if(GET.equals(request.getMethod())){
            return null;
        }
        return null;
    }

    /**
     * Replays a fixed byte array as the request body so controllers can read a body the filter
     * already consumed; null bytes become an empty body.
     */
    class WrappedHttpServletRequest extends HttpServletRequestWrapper {
        private byte[] bytes;
        private WrappedServletInputStream wrappedServletInputStream;

        public WrappedHttpServletRequest(HttpServletRequest request, byte[] bytes) throws IOException {
            super(request);
            if(bytes == null){
                bytes = new byte[0];
            }
            this.bytes = bytes;
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
            wrappedServletInputStream = new WrappedServletInputStream(byteArrayInputStream);
            reWriteInputStream(bytes);
        }

        /**
         * Installs a fresh stream over the given bytes, so reading starts again from the first
         * byte; getRequestParams still returns the bytes given to the constructor.
         */
        public void reWriteInputStream(byte[] bytes){
            wrappedServletInputStream.setStream(new ByteArrayInputStream(bytes == null ? new byte[0]:bytes));
        }

        @Override
        public ServletInputStream getInputStream() throws IOException {
            return wrappedServletInputStream;
        }

        @Override
        public BufferedReader getReader() throws IOException {
            // InputStreamReader is given no charset here, so the platform default charset decodes
            // the replayed bytes.
            return new BufferedReader(new InputStreamReader(wrappedServletInputStream));
        }

        //可以通过该方法，实现二次读取
        public String getRequestParams() throws IOException{
            return new String(bytes, getCharacterEncoding());
        }
        private class WrappedServletInputStream extends ServletInputStream {
            private  InputStream stream;
            public void setStream(InputStream stream){
                this.stream = stream;
            }
            public WrappedServletInputStream(InputStream stream) {
                this.stream = stream;
            }

            @Override
            public int read() throws IOException {
                return stream.read();
            }
            @Override
            public boolean isFinished() {
                return true;
            }
            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {

            }
        }
    }

    /**
     * Sends everything written through getOutputStream into an in-memory buffer instead of the
     * client, so the filter can log the response and then forward it itself.
     */
    class ResponseWrapper extends HttpServletResponseWrapper {

        private ByteArrayOutputStream buffer;
        private ServletOutputStream out;

        public ResponseWrapper(HttpServletResponse httpServletResponse) {
            super(httpServletResponse);
            buffer = new ByteArrayOutputStream();
            out = new WrapperOutputStream(buffer);
        }
        @Override
        public ServletOutputStream getOutputStream() throws IOException {
            return out;
        }
        @Override
        public void flushBuffer() throws IOException {
            if (out != null) {
                out.flush();
            }
        }
        /**
         * Flushes and then returns a copy of every byte buffered so far; an empty array means
         * nothing was written through getOutputStream.
         */
        public byte[] getContent() throws IOException {
            flushBuffer();
            return buffer.toByteArray();
        }
        class WrapperOutputStream extends ServletOutputStream {

            private ByteArrayOutputStream bos;

            public WrapperOutputStream(ByteArrayOutputStream bos) {
                this.bos = bos;
            }

            @Override
            public void write(int b) throws IOException {
                bos.write(b);
            }

            @Override
            public boolean isReady() {
                return false;
            }

            @Override
            public void setWriteListener(WriteListener arg0) {
            }
        }
    }
}
