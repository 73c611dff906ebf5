/*
 * Stand-in for the Umeng SDK's com.umeng.common.Log: only the log switch the app sets.
 */
package com.umeng.common;

/**
 * The SDK's log switch. The stand-in writes no log of its own.
 */
public class Log {

	public static boolean LOG = false;
}
