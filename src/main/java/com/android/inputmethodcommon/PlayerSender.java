/*
 * Reports input-method state to a local HTTP endpoint. Each sendIMEInfo call posts a JSON body
 * with an action name, plus a position object when the editor extras carry full geometry. The URL
 * is fixed once during class initialization: a system flag picks the host and the default port,
 * and a port property can override that port. Requests go through the shared NetworkHelper queue,
 * and replies and errors are ignored.
 */
package com.android.inputmethodcommon;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemProperties;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerSender {
	private static final String TAG = PlayerSender.class.getName();

	private static final boolean IS_NEBULA =
			"1".equals(SystemProperties.get("ro.build.version.nebula", "0"));
	private static final int PLAYER_DEFAULT_PORT = IS_NEBULA ? 22473 : 22471;
	private static final String PLAYER_IME_FORMAT =
			"http://" + (IS_NEBULA ? "127.0.0.1" : "10.0.2.2") + ":%d" + "/player/ime";
	private static final String PLAYER_CLIPBOARD_FORMAT =
			"http://" + (IS_NEBULA ? "127.0.0.1" : "10.0.2.2") + ":%d" + "/player/clipboard";
	/**
	 * This line must stay above PLAYER_IME_URL, because static initializers run in text order and
	 * getPort treats -1 as not yet read. If it were moved below, getPort would see the default 0,
	 * skip the property lookup and build the URL with port 0.
	 */
	private static int PLAYER_PORT = -1;

	public static final String PLAYER_IME_URL =
			String.format(PLAYER_IME_FORMAT, getPort());

	static {
		// The clipboard URL is built but not kept
		String.format(PLAYER_CLIPBOARD_FORMAT, getPort());
	}

	/**
	 * Reads the port property once, using the property name that matches the nebula flag, and
	 * returns the cached value on later calls. Every call logs the port.
	 */
	private static int getPort() {
		if (PLAYER_PORT == -1) {
			if (IS_NEBULA) {
				PLAYER_PORT = SystemProperties.getInt("nemud.frontend_socket_port", PLAYER_DEFAULT_PORT);
			} else {
				PLAYER_PORT = SystemProperties.getInt("nemud.frontend.port", PLAYER_DEFAULT_PORT);
			}
		}
		Log.d(TAG, "return frontend port: " + PLAYER_PORT);
		return PLAYER_PORT;
	}


	public static void sendIMEInfo(final Context context, final String action, final Bundle extras) {
		try {
			// The body is {"action": action}, plus "position" when createPositionInfo returns an
			// object. For example, null extras give just {"action":"close"}.
			final JSONObject data = new JSONObject();
			data.put("action", action);

			final JSONObject position = createPositionInfo(extras);
			if (position != null) {
				data.put("position", position);
			}

			final JsonObjectRequest jsObjRequest = new JsonObjectRequest(
					Request.Method.POST, PLAYER_IME_URL, data,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {

						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {

						}
					}) {

				/**
				 * Passing some request headers
				 * */
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					// Sets the JSON Accept and Content-Type headers on every request.
					HashMap<String, String> headers = new HashMap<String, String>();
					headers.put("Accept", "application/json");
					headers.put("Content-Type", "application/json; charset=UTF-8");
					return headers;
				}
			};
			// Volley sends the request asynchronously, so this returns before anything goes out.
			NetworkHelper.getInstance(context).add(jsObjRequest);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private static JSONObject createPositionInfo(Bundle extras) {
		// All five keys must be present; with any key missing, or with null extras, no position is
		// sent. The four geometry values are read as ints and the editor type as a string.
		if (extras != null &&
				extras.containsKey("nemu.vinput.editor.location.onscreen.x") &&
				extras.containsKey("nemu.vinput.editor.location.onscreen.y") &&
				extras.containsKey("nemu.vinput.editor.location.onscreen.width") &&
				extras.containsKey("nemu.vinput.editor.location.onscreen.height") &&
				extras.containsKey("nemu.vinput.editor.type")) {
			try {
				final JSONObject position = new JSONObject();
				position.put("onscreen_x", extras.getInt("nemu.vinput.editor.location.onscreen.x"));
				position.put("onscreen_y", extras.getInt("nemu.vinput.editor.location.onscreen.y"));
				position.put("width", extras.getInt("nemu.vinput.editor.location.onscreen.width"));
				position.put("height", extras.getInt("nemu.vinput.editor.location.onscreen.height"));
				position.put("type", extras.getString("nemu.vinput.editor.type"));
				return position;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
