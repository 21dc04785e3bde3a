// Stand-in for Google Play services' Nearby Strategy (com.google.android.gms.nearby.messages): how a
// message is spread. Here every client of the process is in range and a message stands until it
// is unpublished, so it changes nothing.
package com.google.android.gms.nearby.messages;

public final class Strategy
{
	public static final int DISTANCE_TYPE_DEFAULT = 0;
	public static final int DISTANCE_TYPE_EARSHOT = 1;
	public static final int DISCOVERY_MODE_BROADCAST = 1;
	public static final int DISCOVERY_MODE_SCAN = 2;

	private Strategy()
	{
	}

	public static final class Builder
	{
		public Builder setDistanceType(int distanceType)
		{
			return this;
		}

		public Builder setDiscoveryMode(int discoveryMode)
		{
			return this;
		}

		public Builder setTtlSeconds(int ttlSeconds)
		{
			return this;
		}

		public Strategy build()
		{
			return new Strategy();
		}
	}
}
