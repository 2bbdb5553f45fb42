/*
 * Callback that receives the checkout result as JSON, or null.
 */
package com.garlerix;

import org.json.JSONObject;

public interface Order_Placed {
	public void Order_Status(JSONObject result);
}
