/*
 * Turns the payload of an incoming Spring message into a string-keyed map, parsing JSON bytes or
 * text with the injected Jackson ObjectMapper and returning any other payload cast to a map.
 */
package com.sylatix.ea.refimpl.standin;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.Message;
import org.springframework.stereotype.Component;

@Component
public class MessageUtils {
	
	@Autowired
	private ObjectMapper objectMapper;
	
	/**
	 * Type token that tells Jackson to build a HashMap of String to Object; one instance is reused
	 * for every call.
	 */
	private TypeReference<HashMap<String,Object>> mapTypeRef = new TypeReference<HashMap<String, Object>>() {};

	/**
	 * Extracts the payload (body of the JSON message) from a più generic
	 * Spring Message
	 * 
	 * @param message - the Spring Message
	 * @return message payload
	 */
	public Map<String, Object> extractPayload(Message<?> message) {
		try {
			Object payloadObj = message.getPayload();

			// Byte arrays and strings are both decoded as one JSON object, and anything else is
			// taken to be a map already.
			if (payloadObj instanceof byte[]) {
				return objectMapper.readValue((byte[]) payloadObj, mapTypeRef);
			} else if (payloadObj instanceof String) {
				return objectMapper.readValue((String) payloadObj, mapTypeRef);
			} else {
				return (Map<String, Object>) payloadObj;
			}
		} catch (IOException e) {
			// A parse failure becomes an unchecked exception, so callers need no throws clause.
			throw new RuntimeException("Exception parsing message payload", e);
		}
	}
	
}
