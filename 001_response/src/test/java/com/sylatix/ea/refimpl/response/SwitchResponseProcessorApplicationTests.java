/*
 * Tests the switch response processor on the Spring Cloud Stream test binder. Each test sends a
 * JSON payload, with an optional replyChannel header, into the input destination and reads the
 * result from the "output" destination. One test checks which result is chosen: the edge-service
 * result, else standinResult, else a decline. The other checks the routing headers that come from
 * replyChannel.
 */
package com.sylatix.ea.refimpl.response;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cloud.stream.binder.test.InputDestination;
import org.springframework.cloud.stream.binder.test.OutputDestination;
import org.springframework.cloud.stream.binder.test.TestChannelBinderConfiguration;
import org.springframework.context.annotation.Import;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;

import com.fasterxml.jackson.databind.ObjectMapper;

@SpringBootTest
@Import(TestChannelBinderConfiguration.class)
class SwitchResponseProcessorApplicationTests {

	@Autowired
	private InputDestination input;

	@Autowired
	private OutputDestination output;

	@Autowired
	private ObjectMapper objectMapper;

	/**
	 * Sends one message and waits up to 5 seconds for the result on "output". Passing null for
	 * replyChannel leaves that header off the message, which is how the fallback case is built.
	 */
	private Message<byte[]> process(String json, String replyChannel) {
		input.send(MessageBuilder.withPayload(json.getBytes()).setHeader("replyChannel", replyChannel).build());
		return output.receive(5000, "output");
	}

	private Map<?, ?> payload(Message<byte[]> message) throws Exception {
		return objectMapper.readValue(message.getPayload(), Map.class);
	}

	@Test
	void edgeServiceResultWinsOverStandinResultAndADeclineIsTheLastResort() throws Exception {
		String edge = "{\"status\":\"APPROVED\",\"amount\":10.5}";
		String standin = "{\"status\":\"APPROVED BY STANDIN\",\"amount\":20.0}";

		assertThat(payload(process("{\"edge-service\":" + edge + ",\"standinResult\":" + standin + "}", null)))
				.isEqualTo(Map.of("status", "APPROVED", "amount", 10.5));
		assertThat(payload(process("{\"standinResult\":" + standin + "}", null)))
				.isEqualTo(Map.of("status", "APPROVED BY STANDIN", "amount", 20.0));
		// With neither edge-service nor standinResult present, the switch declines. The amount is
		// the integer 0, and the request's 30.0 is not carried over.
		assertThat(payload(process("{\"amount\":30.0}", null)))
				.isEqualTo(Map.of("status", "DECLINED BY SWITCH", "amount", 0));
	}

	@Test
	void replyChannelBecomesTheRouteElseTheSwitchResponseChannel() {
		assertThat(process("{}", "pos-reply").getHeaders()).containsEntry("ndd-route", "pos-reply")
				.containsEntry("replyChannel", "pos-reply");
		// Without a replyChannel header the route falls back to "switch-response-channel".
		assertThat(process("{}", null).getHeaders()).containsEntry("ndd-route", "switch-response-channel");
	}
}
