/*
 * Runs a stream processor that turns each inbound message into an authorization reply on the
 * output binding. MessageUtils supplies the payload as a map. The reply is taken from the
 * edge-service entry, then from standinResult, and otherwise is a default decline. The outgoing
 * message keeps the inbound headers and adds a routing header.
 */
package com.sylatix.ea.refimpl.response;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.stream.annotation.EnableBinding;
import org.springframework.cloud.stream.annotation.StreamListener;
import org.springframework.cloud.stream.messaging.Processor;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;
import org.springframework.messaging.handler.annotation.SendTo;

@SpringBootApplication
@EnableBinding(Processor.class)
public class SwitchResponseProcessorApplication {

	private static Logger logger = LoggerFactory.getLogger(SwitchResponseProcessorApplication.class);
	
	@Autowired
	private MessageUtils messageUtils;
	
	public static void main(String[] args) {
		SpringApplication.run(SwitchResponseProcessorApplication.class, args);
	}

	@StreamListener(Processor.INPUT)
	@SendTo(Processor.OUTPUT)
	public Message<?> process(Message<?> message) {
		logger.info("Received {} ", message.getHeaders());
		Map<String, Object> content = messageUtils.extractPayload(message);
		// The edge-service entry wins over standinResult; an absent or null entry falls through to
		// the next source.
		Map<String, Object> authResponse = (Map<String, Object>) content.get("edge-service");
		if (authResponse == null) {
			authResponse = (Map<String, Object>) content.get("standinResult");
		}
		// With neither entry present, a decline with zero amount is built, so every message still
		// yields a reply.
		if (authResponse == null) {
			authResponse = new HashMap<String, Object>();
			authResponse.put("status", "DECLINED BY SWITCH");
			authResponse.put("amount", BigDecimal.ZERO);
		}
		// For example, a message with no replyChannel header is routed to switch-response-channel.
		String responseChannel = (String) message.getHeaders().get("replyChannel");
		if (responseChannel == null) {
			responseChannel = "switch-response-channel";
		}
		// Headers are copied before ndd-route is set, so the new route replaces any inbound
		// ndd-route value.
		Message<?> returnMessage = MessageBuilder.withPayload(authResponse)
				.copyHeaders(message.getHeaders())
				.setHeader("ndd-route", responseChannel)
				.build();
		return returnMessage;
	}
}
