package com.elravo.cloudraiders;

import com.google.android.gms.nearby.messages.Message;

import java.nio.charset.StandardCharsets;

/**
 * The text that NearbyHelper publishes and finds through Nearby Messages, carried as the message's
 * UTF-8 bytes.
 */
class NearbyMessage
{
	private final String mMessageBody;

	private NearbyMessage(String theMessageBody)
	{
		mMessageBody = theMessageBody;
	}

	public static Message newNearbyMessage(String theMessageBody)
	{
		return new Message(theMessageBody.getBytes(StandardCharsets.UTF_8));
	}

	public static NearbyMessage fromNearbyMessage(Message theMessage)
	{
		return new NearbyMessage(new String(theMessage.getContent(), StandardCharsets.UTF_8));
	}

	public String getMessageBody()
	{
		return mMessageBody;
	}
}
