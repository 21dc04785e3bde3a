// Stand-in for Google Play services' Nearby MessageListener (com.google.android.gms.nearby.messages):
// a subscriber, told when another client's message is found and when it is lost.
package com.google.android.gms.nearby.messages;

public abstract class MessageListener
{
	public abstract void onFound(Message message);

	public abstract void onLost(Message message);
}
