/*
 * Receives a request's connection code and its reply parsed as JSON, or null when there was no
 * reply or it did not parse.
 */
package sg.velmemex.promo;

import org.json.JSONObject;

public interface NetworkDelegate
{
	void responseCallback(String sConnectionCode, JSONObject response);
}
