// Stand-in for the Twitter Kit's Tweet model (Twitter sign-in and API kit): what a posted status
// is read into; no caller reads a field of it.
package com.twitter.sdk.android.core.models;

public class Tweet
{
}
