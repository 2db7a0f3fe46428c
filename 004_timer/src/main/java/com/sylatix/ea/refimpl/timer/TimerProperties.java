/*
 * Holds the settings bound under the "timer" prefix, which TimerService reads: action picks SET or
 * CANCEL, keyExpr is a SpEL expression evaluated on each message, serviceName names the timer
 * thread and suffixes every key, and timeOutChannel names the destination for expired messages.
 */
package com.sylatix.ea.refimpl.timer;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("timer")
public class TimerProperties {

	private String serviceName;
	private String action;
	private String keyExpr;
	/**
	 * Passed straight to Timer.schedule as a delay in milliseconds, so a negative value makes
	 * scheduling throw IllegalArgumentException.
	 */
	private long timeout;
	private String timeOutChannel;
	
	public String getServiceName() {
		return serviceName;
	}
	
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	
	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getTimeOutChannel() {
		return timeOutChannel;
	}
	
	public void setTimeOutChannel(String timeOutChannel) {
		this.timeOutChannel = timeOutChannel;
	}

	public String getKeyExpr() {
		return keyExpr;
	}

	public void setKeyExpr(String keyExpr) {
		this.keyExpr = keyExpr;
	}

	public long getTimeout() {
		return timeout;
	}
	
	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}
	
}
