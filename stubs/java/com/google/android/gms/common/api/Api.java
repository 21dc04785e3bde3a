// Stand-in for Google Play services' Api (com.google.android.gms.common.api): one service that a
// GoogleApiClient is built with (Nearby holds the two of them).
package com.google.android.gms.common.api;

public final class Api
{
}
