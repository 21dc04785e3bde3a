package com.elravo.cloudraiders;

/**
 * Text helper for TwitFabric.Init. The Twitter key and secret stay hidden: decode hands the text
 * back as it is and decodes nothing.
 */
public class Utilz
{
	public String decode(String theText, String thePassphrase)
	{
		return theText;
	}
}
