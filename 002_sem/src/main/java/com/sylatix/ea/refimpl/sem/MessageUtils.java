/*
 * Turns a message payload into a string-keyed map. Byte arrays and strings are parsed as JSON
 * objects with the injected Jackson mapper, and any other payload is returned unchanged, cast to a
 * map.
 */
package com.sylatix.ea.refimpl.sem;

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
	 * The anonymous subclass keeps the generic type, so readValue builds a HashMap<String, Object>
	 * rather than an untyped result.
	 */
	private TypeReference<HashMap<String, Object>> mapTypeRef = new TypeReference<HashMap<String, Object>>() {
	};

	public Map<String, Object> extractPayload(Message<?> message) {
		try {
			Object payloadObj = message.getPayload();
			if (payloadObj instanceof byte[]) {
				return objectMapper.readValue((byte[]) payloadObj, mapTypeRef);
			} else if (payloadObj instanceof String) {
				return objectMapper.readValue((String) payloadObj, mapTypeRef);
			}
			return (Map<String, Object>) payloadObj;
		} catch (IOException e) {
			// JSON parse failures are rethrown unchecked, so callers need no throws clause.
			throw new RuntimeException("Exception parsing message payload", e);
		}

	}

}
