/*
 * Builds a Purchase from just an item type, SKU and purchase token.
 */
package com.norlania.inapp.google.util;

public class SimplifiedPurchase extends Purchase
{
	public SimplifiedPurchase(String itemType, String sku, String token)
	{
		super(itemType);
		this.mSku = sku;
		this.mToken = token;
	}	
}
