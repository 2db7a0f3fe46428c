/*
 * Starts the SEM application in a fresh non-web context for each test, with a chosen sem.name and
 * "sem-reject" as the reject channel. Requests carry this instance's correlationId and a channel
 * header. Replies copy the request's headers, add a Service-Return-Code and go to a service's
 * response channel. The tests check the fan-out to per-service request channels with sequence
 * headers, the merge of replies under service names, and a single reject for a return code of 5 or
 * a timeout, with no Redis entries left. They also check that a SEM with no services passes the
 * message through.
 */
package com.sylatix.ea.refimpl.sem;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.cloud.stream.binder.test.InputDestination;
import org.springframework.cloud.stream.binder.test.OutputDestination;
import org.springframework.cloud.stream.binder.test.TestChannelBinderConfiguration;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Runs the SEM on the test binder against the Redis server on localhost:6379.
 */
class SEMProcessorApplicationTests {

	private final ObjectMapper objectMapper = new ObjectMapper();

	/**
	 * JUnit creates a new instance for each test by default, so each test gets its own id and
	 * Redis keys from other runs do not collide.
	 */
	private final String correlationId = UUID.randomUUID().toString();

	/**
	 * Each call builds a separate context that is closed by the caller's try-with-resources, so no
	 * state carries over between tests except Redis.
	 */
	private static ConfigurableApplicationContext start(String semName) {
		return new SpringApplicationBuilder(
				TestChannelBinderConfiguration.getCompleteConfiguration(SEMProcessorApplication.class))
				.web(WebApplicationType.NONE).run("--sem.name=" + semName, "--sem.rejectChannel=sem-reject");
	}

	private Message<byte[]> request(String json) {
		return MessageBuilder.withPayload(json.getBytes()).setHeader("correlationId", correlationId)
				.setHeader("channel", "pos").build();
	}

	/** A service's reply carries the request's headers back, as a service on the pipeline does. */
	private static Message<byte[]> reply(Message<byte[]> request, String json, int serviceReturnCode) {
		return MessageBuilder.withPayload(json.getBytes()).copyHeaders(request.getHeaders())
				.setHeader("Service-Return-Code", serviceReturnCode).build();
	}

	private Map<?, ?> payload(Message<byte[]> message) throws Exception {
		return objectMapper.readValue(message.getPayload(), Map.class);
	}

	@Test
	void eachServiceGetsTheRequestAndAllRepliesAreMergedIntoOneOutput() throws Exception {
		try (ConfigurableApplicationContext context = start("auth-req-vas-sem")) {
			InputDestination input = context.getBean(InputDestination.class);
			OutputDestination output = context.getBean(OutputDestination.class);

			input.send(request("{\"amount\":10.0}"));
			// Each service receives its own copy of the request: incontrol is sequence number 1 of
			// 2 and profiling is 2 of 2.
			Message<byte[]> incontrol = output.receive(5000, "incontrol-request-channel");
			Message<byte[]> profiling = output.receive(5000, "profiling-request-channel");
			assertThat(incontrol.getHeaders()).containsEntry("sequenceNumber", 1).containsEntry("sequenceSize", 2);
			assertThat(profiling.getHeaders()).containsEntry("sequenceNumber", 2).containsEntry("sequenceSize", 2);
			assertThat(payload(profiling)).isEqualTo(Map.of("amount", 10.0));

			input.send(reply(incontrol, "{\"valid\":true}", 0), "incontrol-response-channel");
			// After one of two replies nothing is emitted yet; the 200 ms wait is the check.
			assertThat(output.receive(200, "output")).isNull();
			input.send(reply(profiling, "{\"score\":7}", 0), "profiling-response-channel");

			Message<byte[]> merged = output.receive(5000, "output");
			// The merged payload keeps the original fields and adds each reply under its service
			// name, for example amount 10.0 plus incontrol {valid: true} and profiling {score: 7}.
			assertThat(payload(merged)).isEqualTo(Map.of("amount", 10.0, "incontrol", Map.of("valid", true),
					"profiling", Map.of("score", 7)));
			// correlationId and channel come back from the request, but the sequence headers from
			// the fan-out are gone.
			assertThat(merged.getHeaders()).containsEntry("correlationId", correlationId)
					.containsEntry("channel", "pos").doesNotContainKey("sequenceSize");
		}
	}

	@Test
	void aBadReturnCodeOrARequiredServiceTimeoutRejectsOnceAndLeavesNothingInRedis() throws Exception {
		try (ConfigurableApplicationContext context = start("auth-req-vas-sem")) {
			InputDestination input = context.getBean(InputDestination.class);
			OutputDestination output = context.getBean(OutputDestination.class);
			StringRedisTemplate redis = context.getBean(StringRedisTemplate.class);
			String timedOutId = UUID.randomUUID().toString();

			input.send(request("{\"amount\":20.0}"));
			Message<byte[]> incontrol = output.receive(5000, "incontrol-request-channel");
			Message<byte[]> profiling = output.receive(5000, "profiling-request-channel");
			// The second request is the same kind of message under timedOutId, so it is tracked
			// separately; no reply is ever sent for it.
			input.send(MessageBuilder.fromMessage(request("{\"amount\":40.0}")).setHeader("correlationId", timedOutId).build());

			// Return code 5 from incontrol rejects the first request at once, without waiting for
			// profiling. The reject holds what was merged so far: the original plus incontrol's
			// reply.
			input.send(reply(incontrol, "{\"error\":\"blocked card\"}", 5), "incontrol-response-channel");
			Message<byte[]> rejected = output.receive(5000, "sem-reject");
			assertThat(payload(rejected)).isEqualTo(Map.of("amount", 20.0, "incontrol", Map.of("error", "blocked card")));
			assertThat(rejected.getHeaders()).containsEntry("correlationId", correlationId);

			// No service answers the second request: after the 5 s timeout it is rejected once, and the
			// first request's profiling timer, cancelled by its reject, sends nothing
			Message<byte[]> timedOut = output.receive(8000, "sem-reject");
			// No reply ever arrived for this request, so the reject carries only the original
			// payload.
			assertThat(payload(timedOut)).isEqualTo(Map.of("amount", 40.0));
			assertThat(timedOut.getHeaders()).containsEntry("correlationId", timedOutId);
			// The one-second wait proves that no second reject arrives for either request.
			assertThat(output.receive(1000, "sem-reject")).isNull();

			// A late profiling reply with code 9 for the already-rejected request produces no
			// further reject.
			input.send(reply(profiling, "{\"error\":\"late\"}", 9), "profiling-response-channel");
			assertThat(output.receive(500, "sem-reject")).isNull();
			// For both ids, no Redis key may contain the id, and the hash named after the SEM may
			// not hold it as a field.
			for (String id : new String[] { correlationId, timedOutId }) {
				assertThat(redis.keys("*" + id + "*")).isEmpty();
				assertThat(redis.opsForHash().hasKey("auth-req-vas-sem", id)).isFalse();
			}
		}
	}

	@Test
	void aSemWithNoServicesPassesTheMessageOnUnchanged() {
		try (ConfigurableApplicationContext context = start("no-services-sem")) {
			context.getBean(InputDestination.class).send(request("{\"amount\":30.0}"));

			Message<byte[]> passed = context.getBean(OutputDestination.class).receive(5000, "output");
			// The payload is compared as a string, so the exact bytes pass through; 30.0 is not
			// reformatted.
			assertThat(new String(passed.getPayload())).isEqualTo("{\"amount\":30.0}");
			assertThat(passed.getHeaders()).containsEntry("correlationId", correlationId);
		}
	}
}
