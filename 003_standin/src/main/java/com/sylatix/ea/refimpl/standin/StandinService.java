package com.sylatix.ea.refimpl.standin;

import java.math.BigDecimal;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.stream.annotation.StreamListener;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;
import org.springframework.messaging.handler.annotation.SendTo;
import org.springframework.stereotype.Service;

@Service
public class StandinService {

	private static Logger logger = LoggerFactory.getLogger(StandinService.class);
	
	@Autowired
	private MessageUtils messageUtils;
	
	@StreamListener("input")
    @SendTo("output")
	public Message<?> process(Message<?> message) {

		logger.info("Received {} ", message.getHeaders());
		
		// Extract input message
		Map<String, Object> content = messageUtils.extractPayload(message);
		Map<String, Object> issuer_service = (Map<String, Object>)content.get("issuer-service");
		logger.info("Issuer: {} ", issuer_service);
		// Simulation
		StandinResult standinResult = null;

		// Approval needs subscribedToStandIn true and a numeric amount up to 1000 inclusive; a
		// missing flag throws.
		if (issuer_service != null && (boolean) issuer_service.get("subscribedToStandIn") && ((Number)content.get("amount")).doubleValue() <= 1000) {
			// The amount passes through a double, so an amount of 250 is stored as the BigDecimal
			// 250.0.
			standinResult = new StandinResult("APPROVED BY STANDIN", BigDecimal.valueOf(((Number)content.get("amount")).doubleValue()));
		} else {
			// A missing issuer-service entry, or an amount such as 1000.01, declines with a zero
			// amount.
			standinResult = new StandinResult("DECLINED BY STANDIN", BigDecimal.ZERO);
		}
		
		content.put("standinResult", standinResult);

		// Copying the headers keeps the incoming message's metadata on the reply.
		return MessageBuilder.withPayload(content).copyHeaders(message.getHeaders()).build();
	}
	
}
