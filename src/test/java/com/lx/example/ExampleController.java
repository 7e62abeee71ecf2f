/*
 * REST endpoints of the example service that drive the library over HTTP: login and current user,
 * request and tenant context, body echo, error paths, reflective invocation, paged and sorted item
 * queries, delayed messages, log shipping and the Redis-backed lock. Most handlers delegate in one
 * call to AuthUtil, OS, ItemMapper, RabbitUtil, ESUtil or ExampleService. ItemSort adds a
 * class-level Bean Validation constraint that limits sorting to the item table's columns.
 */
package com.lx.example;

import com.lx.entity.PageInfo;
import com.lx.entity.SortPageDTO;
import com.lx.entity.UserInfo;
import com.lx.entity.Var;
import com.lx.util.LX;
import com.lx.util.exception.ResultServiceException;
import com.lx.utils.OS;
import com.lx.utils.es.ESUtil;
import com.lx.utils.es.entity.EsInfo;
import com.lx.utils.mq.RabbitUtil;
import com.lx.utils.web.AuthUtil;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;
import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ExampleController {

    @Autowired
    private AuthUtil authUtil;

    @Autowired
    private ItemMapper itemMapper;

    @Autowired
    private ExampleService exampleService;

    @Autowired
    private RabbitUtil rabbitUtil;

    @PostMapping("/login")
    public String login(@RequestBody UserInfo userInfo) {
        // The returned token is what later requests send in the Authorization header. Per the
        // tests, a second login by the same user makes the earlier token invalid.
        return authUtil.createToken(userInfo);
    }

    @GetMapping("/user")
    public UserInfo user() {
        // Per the tests, a missing or unknown token gets code 20006 instead of a user.
        return OS.getUserInfo();
    }

    /** 请求与租户上下文 */
    @GetMapping("/context")
    public Var context() {
        Var context = new Var();
        context.put("userId", OS.getUserId());
        context.put("firmId", OS.getFirmId());
        context.put("title", OS.getProperty("example.title"));
        context.put("traceId", OS.getLogTraceId());
        return context;
    }

    /** 原样返回请求体, 签名请求时为解码后的 data */
    @RequestMapping(value = "/echo", method = {RequestMethod.POST, RequestMethod.PUT})
    public Var echo(@RequestBody Var body) {
        return body;
    }

    @GetMapping("/param")
    public String param(@RequestParam String name) {
        return name;
    }

    /** code 大于0时抛出带数据的 ResultServiceException, 否则 ServiceException */
    @GetMapping("/fail")
    public void fail(@RequestParam int code) {
        // Per the tests, code 40001 comes back with code 40001 and data 40001, while code 0 takes
        // the LX.exMsg path and comes back as code 50001.
        if (code > 0) {
            throw new ResultServiceException(code, "带数据的错误", code);
        }
        LX.exMsg("业务出错");
    }

    @PostMapping("/invoke")
    public Object invoke(@RequestBody OS.TestReflcection reflection) throws Exception {
        return OS.invoke(reflection);
    }

    @PostMapping("/items")
    public PageInfo<Var> items(@Valid @RequestBody PageInfo<Var> page) {
        page.setRecords(itemMapper.page(page));
        return page;
    }

    @PostMapping("/items/sorted")
    public SortPageDTO sorted(@Valid @RequestBody ItemSort page) {
        // @Valid runs the column constraint on ItemSort before itemMapper.sort is called.
        page.setRecords(itemMapper.sort(page));
        return page;
    }

    /** 发送延时消息, delay 与 retry 单位为秒 */
    @PostMapping("/mq")
    public String mq(@RequestParam String method, @RequestParam long delay, @RequestParam(required = false) long[] retry, @RequestParam(required = false) String msg) {
        ExampleService.ExampleMessage message = new ExampleService.ExampleMessage(method, delay, retry);
        message.setMsg(msg);
        rabbitUtil.sendDelayMessage(message);
        return message.getRequestId();
    }

    /** 日志交给 ESUtil 批量写入 Elasticsearch */
    @PostMapping("/log")
    public void log(@RequestBody EsInfo esInfo) {
        // offer only hands the entry over, so the write happens later, which is why the log test
        // polls the index.
        ESUtil.getInstans().offer(esInfo);
    }

    @GetMapping("/lock")
    public String lock(@RequestParam String key, @RequestParam long millis) throws InterruptedException {
        return exampleService.work(key, millis);
    }

    /** 只能按 item 表的列排序 */
    @ItemSort.Column
    public static class ItemSort extends SortPageDTO {

        /**
         * Declared on the type so the validator receives the whole ItemSort and can read
         * sortField.
         */
        @Target(ElementType.TYPE)
        @Retention(RetentionPolicy.RUNTIME)
        @Constraint(validatedBy = ColumnCheck.class)
        public @interface Column {
            String message() default "item 表没有此排序字段";
            Class<?>[] groups() default {};
            Class<? extends Payload>[] payload() default {};
        }

        public static class ColumnCheck implements ConstraintValidator<Column, ItemSort> {
            @Override
            public boolean isValid(ItemSort page, ConstraintValidatorContext context) {
                // A null sortField passes. Otherwise matches needs the entire string to be id or
                // name, so "name" passes while "price" or "name;drop" fails.
                return page.getSortField() == null || page.getSortField().matches("id|name");
            }
        }
    }
}
