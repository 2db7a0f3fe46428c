/*
 * Handles per-request reply timeouts with one java.util.Timer thread, using Redis lists as
 * cancellation flags. setTimer stores the original message in a list under the timer key and
 * schedules a task; cancelling deletes that list, so the task finds nothing to pop and does
 * nothing. When an optional service expires, a placeholder reply goes to its own response
 * destination. When a required one expires, the original goes to the reject channel and every
 * timer and stored entry for that correlationId is cleared.
 */
package com.sylatix.ea.refimpl.sem;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.stream.binding.BinderAwareChannelResolver;
import org.springframework.data.redis.core.ListOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;
import org.springframework.stereotype.Component;

@Component
public class TimerService {

	private static Logger logger = LoggerFactory.getLogger(TimerService.class);

	private SEMProperties properties;
	private Timer timer;
	
	@Autowired
	private BinderAwareChannelResolver resolver;

	private RedisTemplate<String, Message<?>> redisTemplate;

	private ListOperations<String, Message<?>> listOperations;

	public TimerService(RedisTemplate<String, Message<?>> redisTemplate, SEMProperties properties) {
		this.redisTemplate = redisTemplate;
		this.listOperations = redisTemplate.opsForList();
		this.properties = properties;
		// The timer thread is named after the SEM and is not a daemon; cancelTimerThread stops it
		// at shutdown.
		this.timer = new Timer(properties.getName());
	}

	public void setTimer(String timerKey, String serviceId, int sequenceSize, Message<?> message) {
		listOperations.leftPush(timerKey, message);

		Service service = SEMService.SERVICE_MAP.get(serviceId);
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				try {
					// leftPop both tests and consumes the flag: null means cancelTimer or
					// cancelTimers removed the list first.
					Message<?> message = listOperations.leftPop(timerKey);
					if (message == null) {
						logger.debug("Timer was cancelled for {}, no timeout action taken", timerKey);
					} else if (service.isOptional()) {
						logger.info("Timeout occured for {}, Optional service time out", timerKey);
						// Need to push message back to list
						listOperations.leftPush(timerKey, message);
						Map<String, Object> content = new HashMap<>();
						content.put("message", "Optional service timed out");

						// The sequenceSize header lets the handler count this placeholder toward
						// the merge like a real reply.
						Message<?> returnMessage = MessageBuilder.withPayload(content)
								.copyHeaders(message.getHeaders())
								.setHeader("Service-Name", service.getServiceName())
								.setHeader("sequenceSize", sequenceSize).build();

						// Sending to the service's own reply destination routes the placeholder
						// through the same handler as a real reply.
						resolver.resolveDestination(service.getResponsePoint()).send(returnMessage);
					} else {
						logger.info("Timeout occured for {}, generating timeout event", timerKey);
						resolver.resolveDestination(properties.getRejectChannel()).send(message);
						cancelTimers((String) message.getHeaders().get("correlationId"));
					}
				} catch (RuntimeException e) {
					// An exception thrown out of run() would end the Timer thread for every later timer
					logger.error("Timeout action failed for {}", timerKey, e);
				}
			}
		};
		// The delay is the service timeout in milliseconds, for example 5,000 for issuer-service
		// and 10 for the optional services.
		timer.schedule(task, service.getTimeout());
		logger.info("Timer {} set to {} ms", timerKey, service.getTimeout());
	}

	/**
	 * The timer is cancelled by deleting the list
	 * @param timerKey
	 */
	public boolean cancelTimer(String timerKey) {
		// Clear time out
		boolean cancelled = redisTemplate.delete(timerKey);
		// delete is true only when the key still existed, which tells the caller that the reply
		// arrived in time.
		if (cancelled) {
			logger.info("Timer {} cancelled ", timerKey);
		} else {
			logger.info("Timer {} already timed out, nothing to cancel", timerKey);
		}
		return cancelled;
	}

	/**
	 * Ends a rejected request: cancels the timers of all this SEM's services for it and removes its
	 * original message and replies
	 * @param correlationId
	 */
	public void cancelTimers(String correlationId) {
		// Each timer key is rebuilt the same way SEMService builds it, correlationId then SEM
		// name, a dot and the service name.
		for (String serviceId : SEMService.NAME_SERVICE_MAP.get(properties.getName())) {
			redisTemplate.delete(correlationId + properties.getName() + "." + SEMService.SERVICE_MAP.get(serviceId).getServiceName());
		}
		// The collected-replies list and the stored original are removed as well.
		redisTemplate.delete(properties.getName() + correlationId);
		redisTemplate.opsForHash().delete(properties.getName(), correlationId);
	}

	@PreDestroy
	public void cancelTimerThread() {
		// This discards any scheduled tasks and ends the timer thread, so shutdown does not wait
		// on it.
		timer.cancel();
	}

}
