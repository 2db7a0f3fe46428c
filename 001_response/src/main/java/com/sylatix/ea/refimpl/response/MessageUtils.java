/*
 * Turns a message payload into a string-keyed map: JSON byte arrays and strings are parsed with
 * the injected Jackson mapper, and any other payload is cast straight to a map.
 */
package com.sylatix.ea.refimpl.response;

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
	
	private TypeReference<HashMap<String, Object>> mapTypeRef = new TypeReference<HashMap<String, Object>>() {};
	
	@SuppressWarnings("unchecked")
	public Map<String, Object> extractPayload(Message<?> message) {
		try {
			Object payloadObj = message.getPayload();
			if (payloadObj instanceof byte[]) {
				return objectMapper.readValue((byte[]) payloadObj, mapTypeRef);
			} else if (payloadObj instanceof String) {
				return objectMapper.readValue((String) payloadObj, mapTypeRef);
			} else {
				// This cast checks only that the payload is a Map; its key and value types go
				// unchecked.
				return (Map<String, Object>) payloadObj;
			}
		} catch (IOException e) {
			// Parse errors are rethrown unchecked, so callers handle no IOException.
			throw new RuntimeException("Exception parsing message payload", e);
		}
	}
}
