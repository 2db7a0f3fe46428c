/*
 * Holds the fixed description of one downstream service: its id and name, the destinations for
 * requests and replies, a reply timeout in milliseconds, and whether a timeout may be tolerated.
 */
package com.sylatix.ea.refimpl.sem;

public class Service {
	private String serviceId;
	private String serviceName;
	private String commType;
	private String requestPoint;
	private String responsePoint;
	private long timeout;
	private String callMethod;
	/**
	 * When true, a timeout produces a placeholder reply instead of a rejection.
	 */
	private boolean optional;

	public Service(String serviceId, String serviceName, String commType, String requestPoint, String responsePoint,
			long timeout, String callMethod, boolean optional) {
		this.serviceId = serviceId;
		this.serviceName = serviceName;
		this.commType = commType;
		this.requestPoint = requestPoint;
		this.responsePoint = responsePoint;
		this.timeout = timeout;
		this.callMethod = callMethod;
		this.optional = optional;
	}

	public String getServiceId() {
		return serviceId;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getCommType() {
		return commType;
	}

	public String getRequestPoint() {
		return requestPoint;
	}

	public String getResponsePoint() {
		return responsePoint;
	}

	public long getTimeout() {
		return timeout;
	}

	public String getCallMethod() {
		return callMethod;
	}

	public boolean isOptional() {
		return optional;
	}

}
