/*
 * Starts the processor as a Spring Boot application bound to the standard stream Processor input
 * and output channels. It also enables the sem.* properties and provides the Redis template that
 * the SEM service, reply handler and timer service use to store original messages, replies and
 * pending timers.
 */
package com.sylatix.ea.refimpl.sem;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.stream.annotation.EnableBinding;
import org.springframework.cloud.stream.messaging.Processor;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.messaging.Message;

@SpringBootApplication
@EnableBinding(Processor.class)
@EnableConfigurationProperties(SEMProperties.class)
public class SEMProcessorApplication {

	public static void main(String[] args) {
		SpringApplication.run(SEMProcessorApplication.class, args);
	}

	/**
	 * Keys and hash keys are plain strings; the messages are stored Java-serialised, the template's
	 * default.
	 */
	@Bean
	public RedisTemplate<String, Message<?>> redisTemplate(RedisConnectionFactory connectionFactory) {
		// Only the key and hash-key serialisers are replaced. Spring calls afterPropertiesSet on
		// the returned bean, which completes the template's setup.
		RedisTemplate<String, Message<?>> redisTemplate = new RedisTemplate<>();
		redisTemplate.setConnectionFactory(connectionFactory);
		redisTemplate.setKeySerializer(RedisSerializer.string());
		redisTemplate.setHashKeySerializer(RedisSerializer.string());
		return redisTemplate;
	}

}
