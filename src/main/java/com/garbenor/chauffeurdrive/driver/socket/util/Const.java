package com.garbenor.chauffeurdrive.driver.socket.util;

public class Const {
	/**
	 * The one setting: the system property chauffeur.server, "host:httpPort:pushPort", points the
	 * HTTP calls (Constants.serverUrl, imgUrl) and the push socket at a server.
	 */
	public static final String[] SERVER = System.getProperty("chauffeur.server", "203.0.113.10:80:8066").split(":");
	public static final String SOCKET_SERVER = SERVER[0];
	public static final int SOCKET_PORT = Integer.parseInt(SERVER[2]);
	/**
	 * Timeouts are in milliseconds: 60 * 1000 is 60000 ms, one minute.
	 */
	public static final int SOCKET_TIMOUT = 60 * 1000;
	public static final int SOCKET_READ_TIMOUT = 15 * 1000;//服务端没发送消息后超时断开time
	public static final int SOCKET_HEART_SECOND = 60;// 心跳间隔时间

	public static final String BC = "BC";
	public static final int SOCKET_SLEEP_SECOND = 3;//中断后线程休眠s
	
}
