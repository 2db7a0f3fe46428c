/*
 * Sends an incoming message out to the downstream services listed for this SEM's name and prepares
 * to collect their replies. The listener finds the service list and stores the original message in
 * a Redis hash keyed by SEM name and correlationId. For each service it then creates and binds a
 * reply channel with a response handler on first use, starts a timeout timer, and sends a copy
 * tagged with sequenceNumber and sequenceSize. A message for a name with no listed services goes
 * straight to the output, and the timer service reads the same static maps.
 */
package com.sylatix.ea.refimpl.sem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.cloud.stream.annotation.StreamListener;
import org.springframework.cloud.stream.binder.ConsumerProperties;
import org.springframework.cloud.stream.binding.BinderAwareChannelResolver;
import org.springframework.cloud.stream.binding.BindingService;
import org.springframework.cloud.stream.binding.SubscribableChannelBindingTargetFactory;
import org.springframework.cloud.stream.config.BindingProperties;
import org.springframework.cloud.stream.config.BindingServiceProperties;
import org.springframework.cloud.stream.messaging.Processor;
import org.springframework.cloud.stream.messaging.Source;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.SubscribableChannel;
import org.springframework.stereotype.Component;

@Component
public class SEMService {
	private static Logger logger = LoggerFactory.getLogger(SEMService.class);

	/**
	 * Service details, would be cached in real system
	 */
	public static Map<String, Service> SERVICE_MAP = new HashMap<>();

	/**
	 * These are services called by each SEM, would be in config in real system
	 */
	static Map<String, List<String>> NAME_SERVICE_MAP = new HashMap<>();

	static {
		// In Control Validations
		Service s1 = new Service("1", "incontrol", "RR", "incontrol-request-channel", "incontrol-response-channel",
				5_000, "SCS", false);
		// Entries are keyed by service id, so ids must stay distinct or a later put replaces an
		// earlier entry.
		SERVICE_MAP.put(s1.getServiceId(), s1);

		// Profiling
		Service s2 = new Service("2", "profiling", "RR", "profiling-request-channel", "profiling-response-channel",
				5_000, "SCS", false);
		SERVICE_MAP.put(s2.getServiceId(), s2);

		// Services 3 and 4 have a 10 ms timeout and are optional, so when they time out they yield
		// a placeholder reply rather than a rejection.
		Service s3 = new Service("3", "response-service-1", "RR", "service1-request-channel",
				"service1-response-channel", 10, "SCS", true);
		SERVICE_MAP.put(s3.getServiceId(), s3);

		Service s4 = new Service("4", "response-service-2", "RR", "service2-request-channel",
				"service2-response-channel", 10, "SCS", true);
		SERVICE_MAP.put(s4.getServiceId(), s4);

		Service s5 = new Service("5", "issuer-service", "RR", "issuer-request-channel", "issuer-response-channel",
				5_000, "SCS", false);
		SERVICE_MAP.put(s5.getServiceId(), s5);

		Service s6 = new Service("6", "acquirer-service", "RR", "acquirer-request-channel", "acquirer-response-channel",
				5_000, "SCS", false);
		SERVICE_MAP.put(s6.getServiceId(), s6);

		Service s7 = new Service("7", "token-service", "RR", "token-request-channel", "token-response-channel", 5_000,
				"SCS", false);
		SERVICE_MAP.put(s7.getServiceId(), s7);

		// The order of each list sets the sequence numbers. For party-sem, issuer-service gets 1,
		// acquirer-service 2 and token-service 3, each with sequenceSize 3.
		NAME_SERVICE_MAP.put("party-sem", Arrays.asList(s5.getServiceId(), s6.getServiceId(), s7.getServiceId()));
		NAME_SERVICE_MAP.put("auth-req-vas-sem", Arrays.asList(s1.getServiceId(), s2.getServiceId()));
	}

	@Autowired
	private SEMProperties properties;

	@Autowired
	private TimerService timerService;

	@Autowired
	private Source source;

	@Autowired
	private BinderAwareChannelResolver resolver;

	@Autowired
	private BindingServiceProperties bindingServiceProperties;
	@Autowired
	private SubscribableChannelBindingTargetFactory bindingTargetFactory;
	@Autowired
	private ConfigurableListableBeanFactory beanFactory;

	@Autowired
	private BindingService bindingService;

	private RedisTemplate<String, Message<?>> redisTemplate;

	private HashOperations<String, String, Message<?>> hashOperations;

	/**
	 * Map of response channels, in real system would be created once and cached
	 */
	private Map<String, SubscribableChannel> subscribedChannels = new HashMap<>();

	/**
	 * The hash operations use the SEM name as key, the correlationId as hash key and the message
	 * as value.
	 */
	public SEMService(RedisTemplate<String, Message<?>> redisTemplate) {
		this.redisTemplate = redisTemplate;
		this.hashOperations = redisTemplate.opsForHash();
	}

	@StreamListener(Processor.INPUT)
	public void process(Message<?> message) {

		logger.info("SEM Properties: " + properties);
		logger.info("Received {} ", message.getHeaders());
		// This list is empty when this SEM's name has no entry in NAME_SERVICE_MAP.
		List<Service> services = determineServices(message);
		if (services.isEmpty()) {
			logger.info("No services found, sending original message to output");
			source.output().send(message);
			return;
		}
		String correlationId = (String) message.getHeaders().get("correlationId");
		// The original is stored before any request is sent, so a reply or rejection arriving
		// quickly can already read it for merging.
		hashOperations.put(properties.getName(), correlationId, message);

		logger.info("Sending to {} services", services.size());
		// Numbers run from 1 to services.size(); with three services the copies carry 1 of 3, 2 of
		// 3 and 3 of 3.
		int sequenceNumber = 0;
		for (Service service : services) {
			sequenceNumber++;
			sendToService(service, message, sequenceNumber, services.size());
		}

	}

	/**
	 * Determine which services this message should be sent to
	 * 
	 * @param message
	 * @return
	 */
	private List<Service> determineServices(Message<?> message) {
		List<Service> services = new ArrayList<>();
		// An unknown SEM name returns the empty list, which process treats as pass-through.
		List<String> serviceIds = NAME_SERVICE_MAP.get(properties.getName());
		if (serviceIds == null) {
			return services;
		}

		for (String serviceId : serviceIds) {
			services.add(SERVICE_MAP.get(serviceId));
		}
		return services;
	}

	/**
	 * Send the message to one service. 
	 * @param service
	 * @param message
	 * @param sequenceNumber
	 * @param sequenceSize
	 */
	private void sendToService(Service service, Message<?> message, int sequenceNumber, int sequenceSize) {

		// Hard coded, only support RR
		String consumerName = properties.getName() + "." + service.getServiceName();

		// The cache prevents a second registerSingleton under an existing name, which the bean
		// factory rejects.
		SubscribableChannel responseChannel = subscribedChannels.get(consumerName);
		// This branch runs on the first call for this SEM and service pair.
		if (responseChannel == null) {
			// Not yet subscribed to this response channel, create a handler for it
			ServiceResponseHandler handler = new ServiceResponseHandler(service.getServiceName(), redisTemplate);
			// The handler is created with new, not by the container, so this fills its @Autowired
			// fields from the context.
			beanFactory.autowireBeanProperties(handler, AutowireCapableBeanFactory.AUTOWIRE_BY_NAME, true);

			// The handler is registered under a name such as party-sem.issuer-service.handler.
			beanFactory.registerSingleton(consumerName + ".handler", handler);
			responseChannel = subscribeToResponsePoint(consumerName, service.getResponsePoint(), handler);
			subscribedChannels.put(consumerName, responseChannel);

		}
		// Set sequence number and size so the responses can be merged
		Message<?> serviceMessage = MessageBuilder.withPayload(message.getPayload())
				.copyHeaders(message.getHeaders())
				.setHeader("sequenceNumber", sequenceNumber).setHeader("sequenceSize", sequenceSize).build();
		// Resolve request channel
		MessageChannel requestChannel = resolver.resolveDestination(service.getRequestPoint());
		// The timer key is the correlationId followed directly by consumerName; for example, abc
		// with party-sem and issuer-service gives abcparty-sem.issuer-service. The reply handler
		// rebuilds the same string to cancel it.
		String timerKey = message.getHeaders().get("correlationId") + consumerName;
		// The timer must exist before the request is sent, because a reply whose timer key is
		// missing is dropped. The original message, not the tagged copy, is stored for the timeout
		// path.
		timerService.setTimer(timerKey, service.getServiceId(), sequenceSize, message);
		requestChannel.send(serviceMessage);
	}

	/**
	 * Subscribe to a response channel.
	 * 
	 * @param consumerName
	 * @param responsePoint
	 * @param handler
	 * @return
	 */
	private SubscribableChannel subscribeToResponsePoint(String consumerName, String responsePoint,
			MessageHandler handler) {

		ConsumerProperties consumerProperties = new ConsumerProperties();
		// With one attempt, the binder does not retry a failing handler call.
		consumerProperties.setMaxAttempts(1);
		BindingProperties bindingProperties = new BindingProperties();
		bindingProperties.setConsumer(consumerProperties);
		bindingProperties.setDestination(responsePoint);
		// Using the SEM name as group makes instances of the same SEM share one consumer group on
		// the reply destination.
		bindingProperties.setGroup(properties.getName());
		// The binding properties are registered under consumerName before binding, because
		// bindConsumer looks them up by that name.
		bindingServiceProperties.getBindings().put(consumerName, bindingProperties);

		// Dynamically create an input channel that will do binding later
		SubscribableChannel channel = bindingTargetFactory.createInput(consumerName);
		beanFactory.registerSingleton(consumerName, channel);
		// initializeBean applies the context's post-processing and may return a different object,
		// hence the reassignment.
		channel = (SubscribableChannel) beanFactory.initializeBean(channel, consumerName);

		// Bind to response channel
		bindingService.bindConsumer(channel, consumerName);
		// The handler subscribes after binding, and the same channel is what the caller caches.
		channel.subscribe(handler);
		return channel;
	}

}
