/*
 * Holds two mutable static settings: an integer app id and a key string.
 */
package com.elravo.cloudraiders;

public class SwrveHelper {
	public static int APP_ID = 0;
	public static String API_KEY = "YOUR_SWRVE_API_KEY";

}
