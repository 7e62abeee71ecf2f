/*
 * Stand-in broker for the example and the tests, not part of lx-utils: rabbitmq-mock (an in-memory RabbitMQ)
 * with the one exchange type that RabbitMQ's delayed-message plugin adds and no registry here serves.
 * "x-delayed-message" holds each message for its "x-delay" header (milliseconds), then routes it as a direct exchange.
 * The example's Spring ConnectionFactory comes from here; a service on a real broker with the plugin needs none of it.
 */
package com.lx.stubs;

import com.github.fridujo.rabbitmq.mock.AmqArguments;
import com.github.fridujo.rabbitmq.mock.MockConnectionFactory;
import com.github.fridujo.rabbitmq.mock.ReceiverRegistry;
import com.github.fridujo.rabbitmq.mock.exchange.MockDirectExchange;
import com.github.fridujo.rabbitmq.mock.exchange.MockExchangeCreator;
import com.rabbitmq.client.AMQP;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DelayedMockRabbit {

    @Bean
    public ConnectionFactory connectionFactory() {
        return new CachingConnectionFactory(new MockConnectionFactory()
                .withAdditionalExchange(MockExchangeCreator.creatorWithExchangeType("x-delayed-message", DelayedExchange::new)));
    }

    /**
     * The x-delayed-type argument is ignored and routing is always direct; the plugin requires
     * that argument and routes as its named type.
     */
    static class DelayedExchange extends MockDirectExchange {

        private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor();

        DelayedExchange(String name, AmqArguments arguments, ReceiverRegistry receiverRegistry) {
            super(name, arguments, receiverRegistry);
        }

        @Override
        public boolean publish(String previousExchangeName, String routingKey, AMQP.BasicProperties props, byte[] body) {
            Object delay = props.getHeaders() == null ? null : props.getHeaders().get("x-delay");
            if (delay == null) {
                return super.publish(previousExchangeName, routingKey, props, body);
            }
            TIMER.schedule(() -> super.publish(previousExchangeName, routingKey, props, body), ((Number) delay).longValue(), TimeUnit.MILLISECONDS);
            return true;
        }
    }
}
