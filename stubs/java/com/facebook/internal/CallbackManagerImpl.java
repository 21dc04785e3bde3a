// Stand-in for the Facebook SDK's callback manager (not rebuilt): the Like request code.
package com.facebook.internal;

import com.facebook.FacebookSdk;

public final class CallbackManagerImpl
{
	public enum RequestCodeOffset
	{
		Like(3);

		private final int offset;

		RequestCodeOffset(int offset)
		{
			this.offset = offset;
		}

		public int toRequestCode()
		{
			return FacebookSdk.CALLBACK_OFFSET + offset;
		}
	}
}
