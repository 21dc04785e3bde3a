// Stand-in for Google Play services' Nearby entry point (com.google.android.gms.nearby): the two
// Nearby services, shared by every client of this process.
package com.google.android.gms.nearby;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.nearby.connection.Connections;
import com.google.android.gms.nearby.messages.Messages;

public final class Nearby
{
	public static final Api CONNECTIONS_API = new Api();
	public static final Api MESSAGES_API = new Api();

	public static final Connections Connections = new Connections();
	public static final Messages Messages = new Messages();

	private Nearby()
	{
	}
}
