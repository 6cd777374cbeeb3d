/*
 * A plain holder for one order. Setters fill every field, but getters exist only for the date,
 * number, status, user name, address and the two int flags, so code reading an order sees just
 * those.
 */
package com.garbenor.chauffeurdrive.driver.bean;

/**
 * One row of the order list.
 */
public class OrderInfo {
	private String driverId;
	private String driverName;
	private String driverPhone;
	private String driverWorkNumber;
	/**
	 * The date is kept as text, so any parsing or sorting by date is up to the caller.
	 */
	private String orderDate;
	private String orderId;
	private String orderNumber;
	private String userPhone;
	/**
	 * status, isReport and isUserPay are plain ints that stay 0 until set; this class gives their
	 * values no meaning of its own.
	 */
	private int status;
	private String drivingYears;
	private String userName;
	private String agentAddress;
	private int isReport;
	private int isUserPay;

	public void setDriverId(String driverId) {
		this.driverId = driverId;
	}

	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}

	public void setDriverPhone(String driverPhone) {
		this.driverPhone = driverPhone;
	}

	public void setDriverWorkNumber(String driverWorkNumber) {
		this.driverWorkNumber = driverWorkNumber;
	}

	public String getOrderDate() {
		return orderDate;
	}

	public void setOrderDate(String orderDate) {
		this.orderDate = orderDate;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getOrderNumber() {
		return orderNumber;
	}

	public void setOrderNumber(String orderNumber) {
		this.orderNumber = orderNumber;
	}

	public void setUserPhone(String userPhone) {
		this.userPhone = userPhone;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setDrivingYears(String drivingYears) {
		this.drivingYears = drivingYears;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getAgentAddress() {
		return agentAddress;
	}

	public void setAgentAddress(String agentAddress) {
		this.agentAddress = agentAddress;
	}

	public int getIsReport() {
		return isReport;
	}

	public void setIsReport(int isReport) {
		this.isReport = isReport;
	}

	public int getIsUserPay() {
		return isUserPay;
	}

	public void setIsUserPay(int isUserPay) {
		this.isUserPay = isUserPay;
	}
}
