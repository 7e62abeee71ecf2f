/*
 * Adds a HandlerExceptionResolver that turns any exception escaping a controller into a JSON
 * Result written with HTTP status 200, instead of an error page. It first searches the cause chain
 * for a ServiceException, then maps known Spring validation, binding, routing and MyBatis
 * reflection exceptions to codes 50002 to 50005. Remaining exceptions get a generic message
 * carrying the request id outside the "dev" environment, or a detailed message in "dev". The class
 * is active unless the property exceptionWebConfigurer.enable is set to a value other than "true".
 */
package com.lx.utils.web;

import com.lx.entity.Result;
import com.lx.util.LX;
import com.lx.util.exception.ResultServiceException;
import com.lx.util.exception.ServiceException;
import com.lx.utils.OS;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.ConstraintViolationException;

import org.apache.ibatis.reflection.ReflectionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.NoHandlerFoundException;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
@ConditionalOnProperty(name = "exceptionWebConfigurer.enable", havingValue = "true", matchIfMissing = true)
public class ExceptionWebConfigurer implements WebMvcConfigurer {
    private final static Logger log = LoggerFactory.getLogger(ExceptionWebConfigurer.class);
    /**
     * Walks from e through getCause() and returns a Result for the first ServiceException it
     * meets, or null when the chain holds none, which tells the resolver to try its own mappings.
     * A ResultServiceException keeps its status code, message and data, while any other
     * ServiceException is hidden behind code 50001 and the MDC request id.
     */
    @SuppressWarnings({"ThrowableResultOfMethodCallIgnored", "ResultOfMethodCallIgnored"})
    private Result serviceExceptionLog(String method, Throwable e) {
        while (e != null) {
            if (e instanceof ServiceException) {
                Result result;
                if (e instanceof ResultServiceException) {
                    result = Result.err(((ResultServiceException) e).getStatusCode(), e.getMessage(), ((ResultServiceException) e).getData());
                } else {
                    result = Result.err(50001, "网络异常,请稍后重试! " + MDC.get("requestId"));
                }
                log.error("接口 [" + method + "] 业务层出错[" + result.getCode() + "]=>", e);
                return result;
            }
            e = e.getCause();
        }
        return null;
    }

    //全局异常捕捉处理
    @Override
    public void configureHandlerExceptionResolvers(List<HandlerExceptionResolver> exceptionResolvers) {
        exceptionResolvers.add(new HandlerExceptionResolver() {
            @Override
            public ModelAndView resolveException(HttpServletRequest request, HttpServletResponse response, Object handler, Exception e) {
                // The request id must be in the MDC before any Result is built, because the 50001
                // and non-dev messages read it from there.
                setRequestId(request);
                String method = OS.getApplicationName() + request.getRequestURI();
                Result result = serviceExceptionLog(method, e);
                if (result == null) {
                    if (e instanceof ConstraintViolationException) {
                        result = Result.err(50002, "接口 [" + method + "] 参数验证出错:" + e);
                        log.error(result.getMessage(), e);
                    } else if (e instanceof MethodArgumentNotValidException) {
                        MethodArgumentNotValidException e1 = (MethodArgumentNotValidException)e;
                        // Joins every binding error as "name: message", using the field name for
                        // field errors and the object name for global errors. For example, two
                        // field errors give "name: must not be blank, age: must be positive".
                        String res = e1.getBindingResult().getAllErrors().stream().map(cv -> {
                            FieldError err = cv instanceof FieldError ? (FieldError)cv : null;
                            return (err == null ? cv.getObjectName() : err.getField())+": "+cv.getDefaultMessage();
                        }).collect(Collectors.joining(", "));
                        result = Result.err(50002, "接口 [" + method + "] 参数验证出错:" + res);
                        log.error(result.getMessage(), e);
                    } else if (e instanceof MissingServletRequestParameterException) {
                        result = Result.err(50003, "接口 [" + method + "] 缺少参数:" + e.getMessage());
                        log.error(result.getMessage(), e);
                    } else if (e instanceof HttpMessageNotReadableException) {
                        result = Result.err(50004, "接口 [" + method + "] 参数解析异常:" + e.getMessage());
                        log.error(result.getMessage(), e);
                    } else if (e instanceof NoHandlerFoundException) {
                        result = Result.err(50005, "接口 [" + method + "] 不存在");
                        log.error(result.getMessage(), e);
                    } else if (e instanceof ReflectionException) {
                        result = Result.err(50005, "接口 [" + method + "] 实体缺少字段!");
                        log.error(result.getMessage(), e);
                    } else if (!"dev".equals(OS.getEnv())) {
                        result = Result.err("网络异常,请稍后重试! " + MDC.get("requestId"));
                        log.error(result.getMessage(), e);
                    }else if(e instanceof DataIntegrityViolationException){
                        result = Result.err(50005, "接口 [" + method + "] 违反约束!"+e.getCause().getMessage());
                        log.error(result.getMessage(), e);
                    } else {
                        String message;
                        // When the handler is a controller method, the message names the URI, bean
                        // class, method and exception message; for any other handler only the
                        // exception message is used.
                        if (handler instanceof HandlerMethod) {
                            HandlerMethod handlerMethod = (HandlerMethod)handler;
                            message = String.format("接口 [%s] 出现异常，方法：%s.%s，异常摘要：%s",
                                    request.getRequestURI(),
                                    handlerMethod.getBean().getClass().getName(),
                                    handlerMethod.getMethod().getName(),
                                    e.getMessage());
                        } else {
                            message = e.getMessage();
                        }
                        result = Result.err(message);
                        log.error(message, e);
                    }
                }
                responseResult(response, result);
                // An empty ModelAndView marks the exception as handled, so Spring renders no view
                // and stops asking later resolvers, leaving the JSON written above as the
                // response.
                return new ModelAndView();
            }
        });
    }
    /**
     * 设置请求id
     */
    private void setRequestId(HttpServletRequest request){
        try{
            // A trace id is generated only when none is in the MDC, so an id set earlier in the
            // same request is kept. Failures are only logged and never stop the error response.
            if (MDC.get("requestId") == null && request != null) {
                OS.setLogTraceId();
            }
        }catch (Exception e){
            log.error("解析日志信息错误", e);
        }
    }


    /**
     * 结果返回
     */
    private void responseResult(HttpServletResponse httpServletResponse, Result result) {
        httpServletResponse.setCharacterEncoding("UTF-8");
        httpServletResponse.setHeader("Content-type", "application/json;charset=UTF-8");
        // The status is always 200; the error travels in the Result code, so clients must inspect
        // the body to detect failure.
        httpServletResponse.setStatus(200);
        try {
            httpServletResponse.getWriter().write(LX.toJSONString(result));
        } catch (IOException ex) {
            log.error(ex.getMessage());
        }
    }
}
