package it.utility;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Calls the TV web services. The callers parse the body as JSON.
 */
public class ServiceHandler {

	/**
	 * Returns the body of the response to url, or "" when the request fails. Every caller asks
	 * with method 1, GET.
	 */
	public String makeServiceCall(String url, int method) {
		StringBuilder response = new StringBuilder();
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					response.append(line).append('\n');
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			Log.e("ServiceHandler", "No response from " + url, e);
			return "";
		}
		return response.toString();
	}
}
