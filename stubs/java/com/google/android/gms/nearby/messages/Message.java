// Stand-in for Google Play services' Nearby Message (com.google.android.gms.nearby.messages): the
// bytes a client publishes.
package com.google.android.gms.nearby.messages;

public final class Message
{
	private final byte[] mContent;

	public Message(byte[] content)
	{
		mContent = content;
	}

	public byte[] getContent()
	{
		return mContent;
	}

	/** Messages of this app carry no namespace of their own. */
	public String getNamespace()
	{
		return "";
	}

	public String getType()
	{
		return "";
	}
}
