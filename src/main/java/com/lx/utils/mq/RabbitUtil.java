/*
 * Declares a delayed-message exchange, a durable queue named after the application and a binding
 * keyed "<app>_delay_key", and publishes and consumes MqInfo envelopes through them.
 * sendDelayMessage routes by the first service name and sets an x-delay header. The listener
 * invokes each target method that has not yet succeeded by reflection and acks when all succeed.
 * Otherwise retry republishes the envelope with the next delay, or sends an email once retries are
 * exhausted, and in both cases nacks the original without requeueing. Retry state lives inside the
 * message itself.
 */
package com.lx.utils.mq;

import com.lx.util.LX;
import com.lx.utils.EmailUtil;
import com.lx.utils.OS;
import com.lx.utils.constant.DefaultBaseConstant;
import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.lang.reflect.Method;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.CustomExchange;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(name="mq.enable",havingValue="true",matchIfMissing=true)
public class RabbitUtil {

	private static final Logger log = LoggerFactory.getLogger(RabbitUtil.class);

	@Autowired
	private RabbitTemplate rabbitTemplate;



	/**
	 * 发送延时消息
	 * @param mq
	 */
	public void sendDelayMessage(MqInfo mq){
		log.info("消息:"+mq);
		// A zero delay is sent without the x-delay header, so the exchange routes it at once.
		if(mq.getActualDelay()>0) {
			rabbitTemplate.convertAndSend("delay_exchange", mq.getServiceName()[0] + "_delay_key",
					mq, message -> {
						// The header is in milliseconds: a 30-second delay becomes 30000.
						message.getMessageProperties().setHeader("x-delay", mq.getActualDelay() * 1000);
						return message;
					});
		}else{
			// Only serviceName[0] picks the routing key, so every target in one envelope is
			// consumed by that first service's queue.
			rabbitTemplate.convertAndSend("delay_exchange", mq.getServiceName()[0] + "_delay_key",
					mq);
		}
	}


	/*********************************************************************************
	 ********************************RabbitMQ延时消息消费******************************
	 **********************************************************************************/

	/**
	 * 子方消费延时消息
	 * @param mqInfo
	 * @param message
	 * @param channel
	 * @throws IOException
	 */
	@RabbitListener(queues = "${spring.application.name}_delay_queue")
	public void cfgUserReceiveDealy(MqInfo mqInfo, Message message, Channel channel) throws IOException {
		OS.setLogTraceId(mqInfo.getRequestId());
		log.info("===============接收队列接收消息====================");
		log.info("接收时间:{},接受内容:{}", LocalDateTime.now(), mqInfo.toString());
		try {
			OS.put(DefaultBaseConstant.FIRM_ID,mqInfo.getFirmId());
			boolean success = true ;
			for (int i = 0; i < mqInfo.getMethodName().length ; i++) {
				try {
					//只有还没执行成功的才去执行
					if (!Boolean.TRUE.equals(mqInfo.getMethodSuccessed()[i])){
						Object bean = OS.getBean(mqInfo.getClassName()[i]);

						LX.exObj(bean,"调用对象不存在!"+mqInfo.getClassName()[i]);
						Method method = null;
						if (mqInfo.getMsg()==null){
							method = bean.getClass().getDeclaredMethod(mqInfo.getMethodName()[i]);
						}else {
							// getDeclaredMethod matches only methods declared on the bean's
							// runtime class with exactly the payload's runtime type, so inherited
							// methods or ones taking a supertype throw here and count as a
							// failure.
							method = bean.getClass().getDeclaredMethod(mqInfo.getMethodName()[i],mqInfo.getMsg().getClass());
						}
						LX.exObj(method,"调用对象方法不存在!"+mqInfo.getClassName()[i]+"."+mqInfo.getMethodName()[i]);
						// No setAccessible call, so a non-public target method fails with an
						// access error and is recorded as a failure.
						method.invoke(bean,mqInfo.getMsg()==null?new Object[0]:new Object[]{mqInfo.getMsg()});
						mqInfo.getMethodSuccessed()[i]= true ;
					}
				}catch (Exception e2){
					success = false ;
				}
			}
			if(!success){
				//消费失败
				retry(mqInfo, message, channel);
			}else{
				// Acks only this delivery (multiple=false).
				channel.basicAck(message.getMessageProperties().getDeliveryTag(), false);
			}
		} catch (Exception e) {
			log.error("============消费失败,尝试消息补发再次消费!==============",e);
			//消息消费失败的话重试
			retry(mqInfo, message, channel);
		}
	}

	private void retry(MqInfo mqInfo, Message message, Channel channel){
		log.error("============消费失败,尝试消息补发再次消费!==============");
		try {
			//消息消费失败的话重试
			if(mqInfo.addCount()) {
				this.sendDelayMessage(mqInfo);
			}else{

				EmailUtil.sendEmail(
						OS.getProperty("email.sendMember"),
						OS.getProperty("email.smtpPassword"),
						LX.CURRENT_IP+" MQ消息推送失败!"+mqInfo.getNameOfFunction(),
						MDC.get("requestId"),
						OS.getProperty("server.mq.emailUsersList").split(",")
				);
				log.error("重试多次失败!"+mqInfo);
			}
			// Runs after both branches so the original delivery is discarded rather than
			// redelivered; the republished copy replaces it.
			channel.basicNack(message.getMessageProperties().getDeliveryTag(), false, false);

		}catch (Exception e1){
			log.error("重试发生失败!"+mqInfo);
		}
	}

	/** 定义交换机名字 通用的 延迟交换机 */
	@Bean
	public CustomExchange delayExchange() {
		Map<String, Object> args = new HashMap<>();
		// Type x-delayed-message is provided by the RabbitMQ delayed-message plugin;
		// x-delayed-type direct makes it route by exact key once the delay ends.
		args.put("x-delayed-type", "direct");
		// Durable and not auto-deleted.
		return new CustomExchange("delay_exchange", "x-delayed-message", true, false, args);
	}

	/** 定义交换机队列名字 */
	@Bean
	public Queue delayQueue() {
		// The listener's ${spring.application.name} placeholder must resolve to the same string as
		// this name, or the listener consumes a different queue than the one bound here.
		return new Queue(OS.getProperty("spring.application.name")+"_delay_queue",true);
	}

	/** 定义交换机绑定规则 */
	@Bean
	public Binding cfgDelayBinding(Queue delayQueue, CustomExchange delayExchange) {
		// Matches the "<service>_delay_key" used by sendDelayMessage, so a sender's serviceName[0]
		// must equal the receiving application's name.
		return BindingBuilder.bind(delayQueue).to(delayExchange)
				.with(OS.getProperty("spring.application.name")+"_delay_key").noargs();
	}

}
