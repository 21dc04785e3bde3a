/*
 * Mutable record of one queued notification; mTime is epoch milliseconds.
 */
package com.elravo.cloudraiders;

public class StatusNotif {
	public String mText;
	public int mType;
	public long mTime;
	public int mRepeat;
	public int mSound;
	public String mIntent;
}
