package com.sylatix.ea.refimpl.sem;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Properties for each SEM
 *
 */
@ConfigurationProperties("sem")
public class SEMProperties {

	/**
	 * Channel to notify when a rejection must be sent
	 */
	private String rejectChannel;

	/**
	 * Name of this SEM. must be unique for all SEMs
	 */
	private String name;

	/**
	 * The name keys the Redis hash, the lists and the timer keys, and also names the response
	 * consumer group and the timer thread.
	 */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRejectChannel() {
		return rejectChannel;
	}

	public void setRejectChannel(String rejectChannel) {
		this.rejectChannel = rejectChannel;
	}

}
