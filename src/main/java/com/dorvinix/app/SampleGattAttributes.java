/*
 * Shared string constants with no behaviour; other classes read them directly.
 */
package com.dorvinix.app;

/**
 * The GATT attributes and the meter's name that MainActivity looks for.
 */
public class SampleGattAttributes {
	public static String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";
	// Part of the name that the glucose meter advertises.
	public static String BLUETOOTHNAME = "5D-8B";
}
