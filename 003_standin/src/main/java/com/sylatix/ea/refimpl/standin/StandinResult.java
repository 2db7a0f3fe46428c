package com.sylatix.ea.refimpl.standin;

import java.math.BigDecimal;

/**
 * Outcome of a stand-in decision. Its getters give the JSON {"status": ..., "amount": ...} that the
 * switch response reads back as a map.
 */
public class StandinResult {
	private String status;
	private BigDecimal amount;

	public StandinResult(String status, BigDecimal amount) {
		this.status = status;
		this.amount = amount;
	}

	public String getStatus() {
		return status;
	}

	public BigDecimal getAmount() {
		return amount;
	}

}
