package com.garbenor.chauffeurdrive.driver.socket.util;

public class Const {
	public static final String SOCKET_SERVER ="203.0.113.10";
	public static final int SOCKET_PORT = 8066;
	/**
	 * Timeouts are in milliseconds: 60 * 1000 is 60000 ms, one minute.
	 */
	public static final int SOCKET_TIMOUT = 60 * 1000;
	public static final int SOCKET_READ_TIMOUT = 15 * 1000;//服务端没发送消息后超时断开time
	public static final int SOCKET_HEART_SECOND = 60;// 心跳间隔时间

	public static final String BC = "BC";
	public static final int SOCKET_SLEEP_SECOND = 3;//中断后线程休眠s
	
}
