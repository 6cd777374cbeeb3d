/*
 * Mutable holder for one latitude/longitude pair as plain public doubles.
 */
package com.garbenor.chauffeurdrive.driver.util;

public class GpsLocation {
	public double lat;
	public double lng;
}
