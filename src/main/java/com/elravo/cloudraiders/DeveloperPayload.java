package com.elravo.cloudraiders;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The developer payload: the JSON object that the game puts in a purchase and gets back with it.
 * Keys:
 * <pre>
 * "type"     int     kind of item (required)
 * "code"     string  the game's item code (required)
 * "amount"   int     how many (required)
 * "cents"    int     price in cents (required)
 * "game"     object  the game's own fields, the base of the request sent to the game (optional, {})
 * "market"   string  the market's receipt (optional, "")
 * "currency" string  name of the real currency paid (optional, "")
 * </pre>
 * e.g. {"type":1,"code":"gems","amount":100,"cents":99,"game":{"level":5},"currency":"USD"}.
 * Text that is not such an object gives isValid false.
 */
public class DeveloperPayload
{
	public boolean isValid = false;
	public int mType;
	public String mCode;
	public int mAmount;
	public int mCents;
	public String mJsonGame = "{}";
	public String mJsonMarket = "";
	public String mRealCurrencyName = "";

	public static DeveloperPayload ParsePayload(String thePayload)
	{
		DeveloperPayload aPayload = new DeveloperPayload();
		try
		{
			JSONObject aJson = new JSONObject(thePayload);
			aPayload.mType = aJson.getInt("type");
			aPayload.mCode = aJson.getString("code");
			aPayload.mAmount = aJson.getInt("amount");
			aPayload.mCents = aJson.getInt("cents");
			JSONObject aGame = aJson.optJSONObject("game");
			if (aGame != null)
				aPayload.mJsonGame = aGame.toString();
			aPayload.mJsonMarket = aJson.optString("market");
			aPayload.mRealCurrencyName = aJson.optString("currency");
			aPayload.isValid = true;
		}
		catch (JSONException ex)
		{
			IntLog.d("MC_dev", "ParsePayload: " + ex);
		}
		return aPayload;
	}
}
