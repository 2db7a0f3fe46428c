package com.sylatix.ea.refimpl.sem;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.stream.annotation.EnableBinding;
import org.springframework.cloud.stream.messaging.Processor;

/**
 * Processor binds one input and one output. SEMService listens on the input and sends through the
 * Source output.
 */
@SpringBootApplication
@EnableBinding(Processor.class)
@EnableConfigurationProperties(SEMProperties.class)
public class SEMProcessorApplication {

	public static void main(String[] args) {
		SpringApplication.run(SEMProcessorApplication.class, args);
	}

}
