package com.sylatix.ea.refimpl.timer;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.Message;
import org.springframework.stereotype.Component;

/**
 * Jackson's ObjectMapper is injected rather than created here, so it parses with the application's
 * configured mapper.
 */
@Component
public class MessageUtils {

	@Autowired
	private ObjectMapper objectMapper;
	/**
	 * The anonymous subclass keeps the generic map type at runtime so Jackson builds a HashMap.
	 */
	private TypeReference<HashMap<String,Object>> mapTypeRef = new TypeReference<HashMap<String,Object>>(){};
	
	/**
	 * Extracts the payload from a message as a map. A payload that arrives
	 * as a byte array or a string is parsed as JSON; any other payload is
	 * assumed to already be a map.
	 * @param message the message to read the payload from
	 * @return the payload as a map
	 */
	public Map<String,Object> extractPayload(Message<?> message) {
		try {
			Object payloadObj = message.getPayload();
			if (payloadObj instanceof byte[]) {
				return objectMapper.readValue((byte[])payloadObj, mapTypeRef);
			} else if (payloadObj instanceof String) {
				return objectMapper.readValue((String) payloadObj, mapTypeRef);
			} else {
				// A payload that is not a Map fails here with ClassCastException.
				return (Map<String, Object>)payloadObj;
			}
		} catch (IOException e) {
			// Wrapping the IOException keeps the method free of checked exceptions.
			throw new RuntimeException("Exception parsing message payload", e);
		}
	}

}
