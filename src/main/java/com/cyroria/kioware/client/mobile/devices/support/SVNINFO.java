/*
 * Holds fixed build constants: a revision number, both as an int and as strings, and the time and
 * machine name of the build.
 */
package com.cyroria.kioware.client.mobile.devices.support;

public class SVNINFO {
	public static final int RevisionNumber = 2136;
	public static final String RevisionNumberString = "2136";
	public static final String RevisionString = "2136";
	public static final String BuildTime = "10/23/2020 1:31:07 PM";
	public static final String BuildMachine = "BUILD2";
}
