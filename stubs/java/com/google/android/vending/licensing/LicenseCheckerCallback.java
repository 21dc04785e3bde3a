// Stand-in for the Play licensing library's callback interface (the licensing service is not
// rebuilt): the answer to LicenseChecker.checkAccess.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback
{
	void allow(int reason);

	void dontAllow(int reason);

	void applicationError(int errorCode);
}
