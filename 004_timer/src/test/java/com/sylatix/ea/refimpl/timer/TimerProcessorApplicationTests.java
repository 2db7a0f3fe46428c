/*
 * Runs two timer contexts side by side, one with action SET and one with CANCEL. Both are
 * configured for edge-service, keyed by the correlationId header, with a 1000 ms timeout and
 * "timer-timeout" as the timeout channel. SET passes each message on, and if no CANCEL for the
 * same key arrives within the timeout, it emits the stored message on the timeout channel. CANCEL
 * merges a reply into the stored message under the service name and stops that timeout. A second
 * test checks that any other action raises an error and sends nothing.
 */
package com.sylatix.ea.refimpl.timer;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.cloud.stream.binder.test.InputDestination;
import org.springframework.cloud.stream.binder.test.OutputDestination;
import org.springframework.cloud.stream.binder.test.TestChannelBinderConfiguration;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;
import org.springframework.messaging.SubscribableChannel;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Runs a SET and a CANCEL timer on the test binder against the Redis server on localhost:6379.
 */
class TimerProcessorApplicationTests {

	private final ObjectMapper objectMapper = new ObjectMapper();

	/**
	 * Both contexts must use the same key expression, here the correlationId header, so that a
	 * CANCEL finds the entry its SET counterpart stored.
	 */
	private static ConfigurableApplicationContext start(String action) {
		return new SpringApplicationBuilder(
				TestChannelBinderConfiguration.getCompleteConfiguration(TimerProcessorApplication.class))
				.web(WebApplicationType.NONE).run("--timer.serviceName=edge-service", "--timer.action=" + action,
						"--timer.keyExpr=headers['correlationId']", "--timer.timeout=1000",
						"--timer.timeOutChannel=timer-timeout");
	}

	/**
	 * The stage header tells the stored original apart from a reply, which shows whose headers
	 * survive a merge.
	 */
	private static Message<byte[]> message(String correlationId, String json, String stage) {
		return MessageBuilder.withPayload(json.getBytes()).setHeader("correlationId", correlationId)
				.setHeader("stage", stage).build();
	}

	private Map<?, ?> payload(Message<byte[]> message) throws Exception {
		return objectMapper.readValue(message.getPayload(), Map.class);
	}

	@Test
	void setPassesOnAndTimesOutUnlessCancelMergesTheReplyFirst() throws Exception {
		try (ConfigurableApplicationContext set = start("SET"); ConfigurableApplicationContext cancel = start("CANCEL")) {
			InputDestination setInput = set.getBean(InputDestination.class);
			OutputDestination setOutput = set.getBean(OutputDestination.class);
			InputDestination cancelInput = cancel.getBean(InputDestination.class);
			OutputDestination cancelOutput = cancel.getBean(OutputDestination.class);
			String timedOutId = UUID.randomUUID().toString();
			String cancelledId = UUID.randomUUID().toString();

			setInput.send(message(timedOutId, "{\"amount\":10.0}", "original"));
			// SET forwards the original payload unchanged.
			assertThat(payload(setOutput.receive(5000, "output"))).isEqualTo(Map.of("amount", 10.0));
			setInput.send(message(cancelledId, "{\"amount\":20.0}", "original"));
			assertThat(setOutput.receive(5000, "output").getHeaders()).containsEntry("correlationId", cancelledId);

			// This reply arrives well inside the 1000 ms timeout, so it is merged instead of
			// timing out.
			cancelInput.send(message(cancelledId, "{\"status\":\"APPROVED\"}", "reply"));
			Message<byte[]> merged = cancelOutput.receive(5000, "output");
			// The stored {amount: 20.0} gains the reply under "edge-service".
			assertThat(payload(merged))
					.isEqualTo(Map.of("amount", 20.0, "edge-service", Map.of("status", "APPROVED")));
			// Headers come from the stored original: stage is "original", not the reply's "reply".
			assertThat(merged.getHeaders()).containsEntry("correlationId", cancelledId).containsEntry("stage", "original");

			// timedOutId got no reply, so about 1000 ms after its SET the stored message is sent
			// here; 3000 ms leaves margin.
			Message<byte[]> timedOut = setOutput.receive(3000, "timer-timeout");
			assertThat(timedOut.getHeaders()).containsEntry("correlationId", timedOutId);
			assertThat(payload(timedOut)).isEqualTo(Map.of("amount", 10.0));
			// Only one timeout fires: it is not repeated, and none fires for the cancelled id.
			assertThat(setOutput.receive(1500, "timer-timeout")).isNull();

			// A reply that arrives after the timeout finds nothing to merge and produces no
			// output.
			cancelInput.send(message(timedOutId, "{\"status\":\"LATE\"}", "reply"));
			assertThat(cancelOutput.receive(500, "output")).isNull();
		}
	}

	@Test
	void anActionOtherThanSetOrCancelIsAnError() {
		try (ConfigurableApplicationContext context = start("RESET")) {
			List<Message<?>> errors = new ArrayList<>();
			// Errors are collected from errorChannel, and the size check right after send needs
			// the message to have been handled by the time send returns.
			context.getBean("errorChannel", SubscribableChannel.class).subscribe(errors::add);

			context.getBean(InputDestination.class).send(message(UUID.randomUUID().toString(), "{}", "original"));
			assertThat(errors).hasSize(1);
			// The root-cause message names both the action and the service.
			assertThat((Throwable) errors.get(0).getPayload())
					.hasRootCauseMessage("Invalid timer action RESET specified for edge-service");
			// The failed message produces nothing on "output".
			assertThat(context.getBean(OutputDestination.class).receive(200, "output")).isNull();
		}
	}
}
