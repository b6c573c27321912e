package com.elranex.eap.monitor.monitor.upgrade;

/**
 * Progress of a running upgrade, carried as the value of an OperationResult: an optional
 * payload, the step text shown to the user and the percentage reached.
 */
public class UpgradeInfo<T> {

	private T data;
	private String message;
	/**
	 * Stored as given, with no range check. The empty constructor leaves data and message null and
	 * percent 0.
	 */
	private int percent;

	public UpgradeInfo() {
	}

	public UpgradeInfo(T data, String message, int percent) {
		this.data = data;
		this.message = message;
		this.percent = percent;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getPercent() {
		return percent;
	}

	public void setPercent(int percent) {
		this.percent = percent;
	}
}
