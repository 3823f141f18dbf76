/*
 * Answers the classic Bluetooth connect code's questions with fixed defaults. No method reads or
 * changes state, and initRules and setDisconnected do nothing, so every answer is the same for
 * every phone and every call.
 */
package com.sellarel.mcloud.background.bt;

/**
 * Per-phone rules for classic Bluetooth connects. The defaults suit a plain phone: a secure
 * socket on the service record, a short delay before connecting, no restart of the adapter, no
 * enable prompt and no pairing on connect.
 */
public class BluetoothConfig {

	/**
	 * Public mutable switches, false by default; this class itself never reads them.
	 */
	public static boolean mbUnsafeMode = false;
	public static boolean mbUseFixedUnsecureChannel = false;
	public static boolean mbUseFixedSecureChannel = false;

	private static final int CONNECT_DELAY = 1000;

	/**
	 * Rules for a phone model; null, the only value passed, keeps the defaults.
	 */
	public static void initRules(String model) {
	}

	public static int getConnectDelay() {
		return CONNECT_DELAY;
	}

	public static boolean needRestartBluetooth() {
		return false;
	}

	public static boolean useActivity() {
		return false;
	}

	public static boolean autoBind() {
		return false;
	}

	/**
	 * Called whenever the link or a search ends; the defaults keep no state about it.
	 */
	public static void setDisconnected() {
	}
}
