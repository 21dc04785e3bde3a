/*
 * Persists completed store purchases in one SQLite table behind a process-wide singleton.
 * Billing_v3 inserts a row with both received flags at 0. queryAllPurchasedItems hands out one row
 * that is still pending for the user or for the server, and userReceivedItem or serverReceivedItem
 * sets that flag to 1 so that the next query moves on to another row. close drops the singleton,
 * so the next GetInstance reopens the database.
 */
package com.elravo.cloudraiders;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The purchases that the store has completed, kept in SQLite until both the game (the user) and
 * the game server have received them. One row per order id.
 */
public class PurchaseDatabase extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME = "purchase.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = "purchases";

	/**
	 * Shared instance, guarded by the class lock in both GetInstance and close.
	 */
	private static PurchaseDatabase mInstance;

	/** One purchase row. */
	public static class FileDBRecord
	{
		public int userRecv;
		public int serverRecv;
		public String orderID;
		public String productID;
		public String developerPayload;
		public String purchaseTime;
		public String state;
		public String mPurchaseData;
		public String mPurchaseSign;
	}

	public static synchronized PurchaseDatabase GetInstance(Context theContext)
	{
		if (mInstance == null)
			mInstance = new PurchaseDatabase(theContext.getApplicationContext());
		return mInstance;
	}

	private PurchaseDatabase(Context theContext)
	{
		super(theContext, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase theDb)
	{
		// orderID is the primary key, so inserting an order id that is already stored fails and
		// leaves the first row unchanged; both flags start at 0.
		theDb.execSQL("CREATE TABLE " + TABLE + " (orderID TEXT PRIMARY KEY, productID TEXT, developerPayload TEXT, "
				+ "purchaseTime TEXT, state TEXT, purchaseData TEXT, purchaseSign TEXT, "
				+ "userRecv INTEGER DEFAULT 0, serverRecv INTEGER DEFAULT 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase theDb, int theOld, int theNew)
	{
	}

	/** Stores a purchase that neither the user nor the server has received yet. */
	public void insertPurchase(String theOrderID, String theProductID, String theDeveloperPayload,
			String thePurchaseTime, String theState, String thePurchaseData, String thePurchaseSign)
	{
		ContentValues aValues = new ContentValues();
		aValues.put("orderID", theOrderID);
		aValues.put("productID", theProductID);
		aValues.put("developerPayload", theDeveloperPayload);
		aValues.put("purchaseTime", thePurchaseTime);
		aValues.put("state", theState);
		aValues.put("purchaseData", thePurchaseData);
		aValues.put("purchaseSign", thePurchaseSign);
		getWritableDatabase().insert(TABLE, null, aValues);
	}

	/** A row that the user (theUpdateUser true) or the server (false) has not received yet, or null. */
	public FileDBRecord queryAllPurchasedItems(boolean theUpdateUser)
	{
		// Limit "1" with no ordering returns a single pending row, so the caller must mark it
		// received before a later query can return a different one.
		Cursor aCursor = getReadableDatabase().query(TABLE, null, (theUpdateUser ? "userRecv" : "serverRecv") + " = ?",
				new String[] { "0" }, null, null, null, "1");
		try
		{
			if (!aCursor.moveToFirst())
				return null;
			FileDBRecord aRow = new FileDBRecord();
			aRow.userRecv = aCursor.getInt(aCursor.getColumnIndexOrThrow("userRecv"));
			aRow.serverRecv = aCursor.getInt(aCursor.getColumnIndexOrThrow("serverRecv"));
			aRow.orderID = aCursor.getString(aCursor.getColumnIndexOrThrow("orderID"));
			aRow.productID = aCursor.getString(aCursor.getColumnIndexOrThrow("productID"));
			aRow.developerPayload = aCursor.getString(aCursor.getColumnIndexOrThrow("developerPayload"));
			aRow.purchaseTime = aCursor.getString(aCursor.getColumnIndexOrThrow("purchaseTime"));
			aRow.state = aCursor.getString(aCursor.getColumnIndexOrThrow("state"));
			aRow.mPurchaseData = aCursor.getString(aCursor.getColumnIndexOrThrow("purchaseData"));
			aRow.mPurchaseSign = aCursor.getString(aCursor.getColumnIndexOrThrow("purchaseSign"));
			return aRow;
		}
		finally
		{
			aCursor.close();
		}
	}

	public void userReceivedItem(String theOrderID)
	{
		markReceived("userRecv", theOrderID);
	}

	public void serverReceivedItem(String theOrderID)
	{
		markReceived("serverRecv", theOrderID);
	}

	private void markReceived(String theColumn, String theOrderID)
	{
		ContentValues aValues = new ContentValues();
		// Sets the flag to 1 for the matching order id; an unknown id updates no rows and nothing
		// reports it.
		aValues.put(theColumn, 1);
		getWritableDatabase().update(TABLE, aValues, "orderID = ?", new String[] { theOrderID });
	}

	/** Closes the database; a later GetInstance opens it again. */
	@Override
	public void close()
	{
		super.close();
		synchronized (PurchaseDatabase.class)
		{
			// The singleton is cleared only if it is this object, so closing a stale instance
			// leaves a newer one in place.
			if (mInstance == this)
				mInstance = null;
		}
	}
}
