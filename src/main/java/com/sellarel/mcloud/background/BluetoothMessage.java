/*
 * Defines the integer message codes exchanged with the measurement service. Codes 1 to 6 are
 * client requests, and 100 to 300 are the kinds of reply sent back. Codes from 1001 up are status
 * values that ride in a reply's arg2.
 */
package com.sellarel.mcloud.background;

/**
 * 为活动提供的网络接口总则
 * 
 */
public class BluetoothMessage {

	public static final int msg_open = 1;
	public static final int msg_send = 2;
	public static final int msg_close = 3;
	public static final int msg_get_status = 4;
	public static final int msg_relay_send = 5;
	public static final int msg_relay_cancel = 6;
	/**
	 * A msg_status reply carries the device number in arg1 and one of the 10xx codes below in
	 * arg2.
	 */
	public static final int msg_status = 100;
	public static final int msg_reply = 200;
	public static final int msg_relay_result = 300;
	
	/**
	 * Reported for a status query when the device is not searching, connecting or connected.
	 */
	public static final int msg_device_search_not_start = 1001;
	public static final int msg_device_search_started = 1002;
	public static final int msg_device_detected = 1003;
	public static final int msg_device_search_finished = 1005;
	public static final int msg_device_search_error = 1006;
	public static final int msg_device_disconnected = 1007;

	public static final int msg_socket_connecting = 1011;
	public static final int msg_socket_connected = 1012;
	public static final int msg_socket_connect_failed = 1013;
	public static final int msg_socket_disconnected = 1014;
	public static final int msg_socket_measuring = 1015;

}
