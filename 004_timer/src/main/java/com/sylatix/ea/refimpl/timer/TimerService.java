package com.sylatix.ea.refimpl.timer;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.stream.annotation.StreamListener;
import org.springframework.cloud.stream.binding.BinderAwareChannelResolver;
import org.springframework.cloud.stream.messaging.Processor;
import org.springframework.data.redis.core.ListOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.expression.Expression;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;
import org.springframework.messaging.handler.annotation.SendTo;
import org.springframework.stereotype.Service;

@Service
public class TimerService {

	private static Logger logger = LoggerFactory.getLogger(TimerService.class);
	
	private TimerProperties properties;
	private Timer timer;
	
	@Autowired
	private MessageUtils messageUtils;
	
	@Autowired
	private BinderAwareChannelResolver resolver;
	
	private ListOperations<String, Message<?>> listOperations;
	
	private ExpressionParser expressionParser = new SpelExpressionParser();
	private Expression keyExpression;
	
	/**
	 * One named Timer thread runs every timeout for this service. The key expression is parsed
	 * once here, so an invalid keyExpr stops startup.
	 */
	public TimerService(RedisTemplate<String, Message<?>> redisTemplate, TimerProperties properties) {
		listOperations = redisTemplate.opsForList();
		this.properties = properties;
		this.timer = new Timer(properties.getServiceName());
		keyExpression = expressionParser.parseExpression(properties.getKeyExpr());
	}
	
	@StreamListener(Processor.INPUT)
	@SendTo(Processor.OUTPUT)
	public Message<?> timer(final Message<?> message) {
		// A missing action throws NullPointerException here.
		switch(properties.getAction()) {
		case "SET":
			return setTimer(message);
		case "CANCEL":
			return cancelTimer(message);
		default:
			throw new RuntimeException("Invalid timer action " + properties.getAction() + " specified for "
					+ properties.getServiceName());
		}
	}
	
	private Message<?> setTimer(final Message<?> message) {
		logger.info("Received {} ", message.getHeaders());
		// Key is the evaluated expression followed by the service name, e.g. "42" + "fraud" gives
		// "42fraud". A null result becomes "null" + name.
		final String timerKey = keyExpression.getValue(message, String.class) + properties.getServiceName();
		// Set up timer as a redis list containing the message; leftPop takes the oldest entry
		listOperations.rightPush(timerKey, message);
		// Set up the timeout
		TimerTask task = new TimerTask() {
			
			@Override
			public void run() {
				// leftPop is atomic in Redis, so only one of timeout and cancel gets the message.
				// A repeated SET for one key queues entries, and the oldest is popped first.
				try {
					Message<?> message = listOperations.leftPop(timerKey);
					if (message == null) {
						// Message removed earlier by cancelTimer
						logger.debug("Timer was cancelled for {}, no timeout action taken", timerKey);
					} else {
						logger.info("Timeout occured for {}, generating timeout event", timerKey);
						resolver.resolveDestination(properties.getTimeOutChannel()).send(message);
					}
				} catch (RuntimeException e) {
					// An exception thrown out of run() would end the Timer thread for every later timer
					logger.error("Timeout action failed for {}", timerKey, e);
				}
			}
		};
		// All tasks share one thread, so a slow send delays the other timeouts.
		timer.schedule(task, properties.getTimeout());
		
		logger.info("Timer {} set to {} ms", timerKey, properties.getTimeout());
		
		return message;
	}
	
	private Message<?> cancelTimer(final Message<?> message) {
		final String timerKey = keyExpression.getValue(message, String.class) + properties.getServiceName();
		// Pop the timer's message from redis
		Message<?> originalMessage = listOperations.leftPop(timerKey);
		if (originalMessage == null) {
			logger.info("Timer {} already timed out, nothing to cancel", timerKey);
			// Returning null sends nothing to the output channel.
			return null;
		}
		Map<String,Object> content = messageUtils.extractPayload(originalMessage);
		// Merge the contents of the message into the original message
		content.put(properties.getServiceName(), messageUtils.extractPayload(message));
		Message<?> mergedMessage = MessageBuilder.withPayload(content)
			// Copy in headers from the original placement of the timer
			.copyHeaders(originalMessage.getHeaders()).build();
		return mergedMessage;
	}

	@PreDestroy
	public void cancelTimerThread() {
		timer.cancel();
	}

	
}
