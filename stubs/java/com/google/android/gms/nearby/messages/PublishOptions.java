// Stand-in for Google Play services' Nearby PublishOptions (com.google.android.gms.nearby.messages):
// carries a Strategy, which changes nothing here.
package com.google.android.gms.nearby.messages;

public final class PublishOptions
{
	private PublishOptions()
	{
	}

	public static final class Builder
	{
		public Builder setStrategy(Strategy strategy)
		{
			return this;
		}

		public PublishOptions build()
		{
			return new PublishOptions();
		}
	}
}
