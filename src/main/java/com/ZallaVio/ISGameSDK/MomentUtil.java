/*
 * Lists the nine schemas.google.com activity type URIs in one shared array; final fixes the array
 * reference but not its entries.
 */
package com.ZallaVio.ISGameSDK;

/**
 * Google+ app activity types
 */
public class MomentUtil {
	public static final String[] ACTIONS = {
			"http://schemas.google.com/AddActivity",
			"http://schemas.google.com/BuyActivity",
			"http://schemas.google.com/CheckInActivity",
			"http://schemas.google.com/CommentActivity",
			"http://schemas.google.com/CreateActivity",
			"http://schemas.google.com/DiscoverActivity",
			"http://schemas.google.com/ListenActivity",
			"http://schemas.google.com/ReserveActivity",
			"http://schemas.google.com/ReviewActivity" };
}
