package com.sylatix.ea.refimpl.timer;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.stream.annotation.EnableBinding;
import org.springframework.cloud.stream.messaging.Processor;

/**
 * Binds the input and output channels and loads TimerProperties from "timer.*" settings.
 */
@SpringBootApplication
@EnableBinding(Processor.class)
@EnableConfigurationProperties(TimerProperties.class)
public class TimerProcessorApplication {

	public static void main(String[] args) {
		SpringApplication.run(TimerProcessorApplication.class, args);
	}

}
