/*
 * Serializable holder exposing a name and address; nothing here assigns them, so new instances
 * return null.
 */
package com.alnolix.pclutil;

import java.io.Serializable;

public class DeviceInfo2 implements Serializable {

	private String name;
	private String address;

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

}
