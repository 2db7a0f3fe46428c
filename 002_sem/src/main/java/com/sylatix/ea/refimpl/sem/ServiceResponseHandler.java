package com.sylatix.ea.refimpl.sem;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.stream.binding.BinderAwareChannelResolver;
import org.springframework.cloud.stream.messaging.Source;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.ListOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.MessagingException;

/**
 * One instance exists per SEM and service, subscribed to that service's response destination. It
 * collects replies in a Redis list and emits one merged message once all have arrived.
 */
public class ServiceResponseHandler implements MessageHandler {

	private static Logger logger = LoggerFactory.getLogger(ServiceResponseHandler.class);

	@Autowired
	private SEMProperties properties;

	@Autowired
	private TimerService timerService;

	@Autowired
	private Source source;

	@Autowired
	private BinderAwareChannelResolver resolver;

	@Autowired
	private MessageUtils messageUtils;

	private String serviceName;

	private RedisTemplate<String, Message<?>> redisTemplate;

	private ListOperations<String, Message<?>> listOperations;
	private HashOperations<String, String, Message<?>> hashOperations;

	public ServiceResponseHandler(String serviceName, RedisTemplate<String, Message<?>> redisTemplate) {

		this.serviceName = serviceName;
		this.redisTemplate = redisTemplate;
		listOperations = redisTemplate.opsForList();
		hashOperations = redisTemplate.opsForHash();
	}

	public void handleMessage(Message<?> message) throws MessagingException {
		logger.info("Received reply {} ", message.getHeaders());
		String correlationId = (String) message.getHeaders().get("correlationId");

		String timerKey = correlationId + properties.getName() + "." + serviceName;
		// Cancelling deletes the timer list. If the list is already gone the timeout has fired, so
		// each service's reply is acted on at most once.
		boolean cancelled = timerService.cancelTimer(timerKey);
		if (!cancelled) {
			// Timer already expired, nothing to do
			return;
		}

		// If return code is bad, send directly to target reject channel
		Integer serviceReturnCode = (Integer) message.getHeaders().get("Service-Return-Code");
		// A non-zero code rejects at once. A missing header counts as success.
		if (serviceReturnCode != null && serviceReturnCode != 0) {
			rejectMessage(correlationId, message);
			return;
		}

		// We could use aggregator, but that also needs to call redis, so let's manage
		// it manually
		String listKey = properties.getName() + correlationId;
		// The header must hold an Integer, as set by SEMService or TimerService.
		long sequenceSize = (int) message.getHeaders().get("sequenceSize");

		// Save service name of responder
		Message<?> messageWithServiceName = MessageBuilder.fromMessage(message).setHeader("Service-Name", serviceName)
				.build();

		// leftPush returns the list length after the push. With three services, the third reply
		// returns 3 and triggers the merge.
		long listSize = listOperations.leftPush(listKey, messageWithServiceName);

		if (sequenceSize == listSize) {
			Message<?> mergedMessage = mergeMessages(correlationId);
			logger.info("Sending merged message");
			source.output().send(mergedMessage);
		}
	}

	private void rejectMessage(String correlationId, Message<?> message) {
		Message<?> originalMessage = hashOperations.get(properties.getName(), correlationId);
		Map<String, Object> content = messageUtils.extractPayload(originalMessage);
		content.put(serviceName, messageUtils.extractPayload(message));

		Message<?> rejectMessage = MessageBuilder.withPayload(content).copyHeaders(originalMessage.getHeaders())
				.build();

		resolver.resolveDestination(properties.getRejectChannel()).send(rejectMessage);
		// The request ends here, so the other services' timers and replies are dropped with it
		timerService.cancelTimers(correlationId);
	}

	/**
	 * Retrieve all responses from redis and merge them into a single message
	 * 
	 * @param correlationId
	 * @return
	 */
	private Message<?> mergeMessages(String correlationId) {
		Message<?> originalMessage = hashOperations.get(properties.getName(), correlationId);
		Map<String, Object> content = messageUtils.extractPayload(originalMessage);

		// For each of the responses received, use the service name as the key for
		// the result, we do no error checking.
		String listKey = properties.getName() + correlationId;
		Message<?> cachedMessage = listOperations.leftPop(listKey);
		while (cachedMessage != null) {
			String serviceName = (String) cachedMessage.getHeaders().get("Service-Name");
			// Replies are keyed by Service-Name, so a reply overwrites any original payload field
			// of the same name.
			content.put(serviceName, messageUtils.extractPayload(cachedMessage));
			cachedMessage = listOperations.leftPop(listKey);
		}

		// Cleanup
		hashOperations.delete(properties.getName(), correlationId);
		redisTemplate.delete(listKey);

		// Headers come from the original request, not from any reply.
		Message<?> mergedMessage = MessageBuilder.withPayload(content).copyHeaders(originalMessage.getHeaders())
				.build();

		return mergedMessage;
	}

}
