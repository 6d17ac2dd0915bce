/*
 * Static helper that scans the device's network interfaces; it cannot be instantiated.
 */
package com.soltazo.babysleep;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Whether the device has a network to download from.
 */
final class NetworkUtil {

	private NetworkUtil() {
	}

	/**
	 * True when a network interface other than loopback is up.
	 */
	static boolean isNetworkAvailable() {
		try {
			for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				// Any interface that is up and not loopback counts, with no check that it reaches
				// the internet.
				if (network.isUp() && !network.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return false;
	}
}
