package com.sylatix.ea.refimpl.standin;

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
class StandinProcessorApplicationTests {

	@Autowired
	private InputDestination input;

	@Autowired
	private OutputDestination output;

	@Autowired
	private ObjectMapper objectMapper;

	private Message<byte[]> process(String json) {
		input.send(MessageBuilder.withPayload(json.getBytes()).setHeader("correlationId", "c1").build());
		return output.receive(5000, "output");
	}

	private Object standinResult(String json) throws Exception {
		// Returns only the standinResult field of the output, for the cases where the rest is not
		// asserted.
		return objectMapper.readValue(process(json).getPayload(), Map.class).get("standinResult");
	}

	@Test
	void subscribedIssuerIsApprovedUpTo1000AndDeclinedAboveOrWithoutIssuer() throws Exception {
		Message<byte[]> approved = process("{\"amount\":500.0,\"issuer-service\":{\"subscribedToStandIn\":true}}");
		assertThat(objectMapper.readValue(approved.getPayload(), Map.class)).isEqualTo(Map.of("amount", 500.0,
				"issuer-service", Map.of("subscribedToStandIn", true),
				"standinResult", Map.of("status", "APPROVED BY STANDIN", "amount", 500.0)));
		assertThat(approved.getHeaders()).containsEntry("correlationId", "c1");
		// An integer amount of 500 in the request still comes back as 500.0 in the result.
		assertThat(standinResult("{\"amount\":500,\"issuer-service\":{\"subscribedToStandIn\":true}}"))
				.isEqualTo(Map.of("status", "APPROVED BY STANDIN", "amount", 500.0));

		// Declined results carry the integer 0 as amount, not the request's amount.
		Map<String, Object> declined = Map.of("status", "DECLINED BY STANDIN", "amount", 0);
		assertThat(standinResult("{\"amount\":1000.5,\"issuer-service\":{\"subscribedToStandIn\":true}}"))
				.isEqualTo(declined);
		// With no issuer-service object, subscription cannot be shown, so the request is declined.
		assertThat(standinResult("{\"amount\":500.0}")).isEqualTo(declined);
	}
}
