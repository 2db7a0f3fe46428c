/*
 * Starts the Spring Boot application and binds the standard Processor channels, input and output,
 * which the stream listener reads from and replies on.
 */
package com.sylatix.ea.refimpl.standin;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.stream.annotation.EnableBinding;
import org.springframework.cloud.stream.messaging.Processor;

@SpringBootApplication
@EnableBinding(Processor.class)
public class StandinProcessorApplication {

	public static void main(String[] args) {
		SpringApplication.run(StandinProcessorApplication.class, args);
	}

}
