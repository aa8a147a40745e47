/*
 * Keeps the customer's access token, phone and id in fields backed by the default shared
 * preferences. Each getter reloads its field from preferences while the field is empty or zero.
 * signIn stores all three after a reply that carries a token, and clearCustomer wipes both copies.
 * setCredentials copies whatever is stored into the HTTP manager.
 */
package com.jalrano.ordertrack;

import android.content.Context;
import android.preference.PreferenceManager;

import com.jalrano.ordertrack.http.JalranoHttpApiManager;

import java.io.IOException;

import org.json.JSONObject;

public class JalranoCustomerManager {

	// shared preferences keys
	private static final String PREF_KEY_CUSTOMER_ACCESS_TOKEN = "jalrano customer token";
	private static final String PREF_KEY_CUSTOMER_PHONE = "jalrano customer phone";
	private static final String PREF_KEY_CUSTOMER_ID = "jalrano customer id";
	
	private Context context;
	protected JalranoHttpApiManager api;
	private String customerAccessToken;
	private String phone;
	protected long id;
	
	public JalranoCustomerManager(Context context, JalranoHttpApiManager api) {
		this.context = context;
		this.api = api;
	}
	
	public void setCredentials(String devAccessToken, String merchantId) {
		
		api.setMerchantId(merchantId);
		api.setDeveloperAccessToken(devAccessToken);

		// The preference default "" means nothing is stored, so only real values are pushed to the
		// API manager.
		if (!getCredentials().isEmpty()) {
			api.setCustomerAccessToken(getCredentials());
		}
		
		if (!getPhone().isEmpty()) {
			api.setCustomerPhone(getPhone());
		}
	}
	
	public boolean isSignedIn() {
		return !getCredentials().isEmpty();
	}
	
	public String getCredentials() {
		
		// A null or empty field is reread on every call; after clearCustomer the removed key gives
		// "" again, since apply updates the in-memory preferences at once.
		if (customerAccessToken == null || customerAccessToken.isEmpty()) {
			customerAccessToken = PreferenceManager.getDefaultSharedPreferences(context)
					.getString(PREF_KEY_CUSTOMER_ACCESS_TOKEN, "");
		}
		
		return customerAccessToken;
	}

	public String getPhone() {
		
		if (phone == null || phone.isEmpty()) {
			phone = PreferenceManager.getDefaultSharedPreferences(context)
					.getString(PREF_KEY_CUSTOMER_PHONE, "");
		}
		
		return phone;
	}

	public long getCustomerId() {
		
		// Zero means not loaded, so a stored id of 0 is read from preferences again on each call.
		if (id == 0) {
			id = PreferenceManager.getDefaultSharedPreferences(context)
					.getLong(PREF_KEY_CUSTOMER_ID, 0);
		}
		
		return id;
	}
	
	public void clearCustomer() {
		customerAccessToken = null;
		phone = null;
		id = 0;
		
		PreferenceManager.getDefaultSharedPreferences(context).edit()
			.remove(PREF_KEY_CUSTOMER_ACCESS_TOKEN)
			.remove(PREF_KEY_CUSTOMER_ID)
			.remove(PREF_KEY_CUSTOMER_PHONE).apply();
	}

	/**
	 * Register customer with Jalrano server and store the acquired access token.
	 * 
	 * @param phone valid phone
	 * @param name customer name, can be null
	 * @param confirmationCode confirmation code
	 */
	public JSONObject signIn(String phone, String name, String confirmationCode, String merchantId) throws IOException {

		// Merchant id and phone are only filled in when the API manager lacks them, so values set
		// earlier win over these arguments.
		if (!api.hasMerchantId()) {
			api.setMerchantId(merchantId);
		}

		if (!api.hasPhone()) {
			api.setCustomerPhone(phone);
		}
		
		JSONObject result = api.signIn(phone, name, confirmationCode);

		if (result == null) {
			return null;
		}
		
		// Only a reply with "access_token" is stored; error replies are returned untouched for the
		// caller to inspect. optLong gives 0 when "id" is missing.
		if (result.has("access_token")) {
			String accessToken = result.optString("access_token");
			id = result.optLong("id");
			
			customerAccessToken = accessToken;
			this.phone = phone;
			
			PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(PREF_KEY_CUSTOMER_ACCESS_TOKEN, accessToken)
				.putString(PREF_KEY_CUSTOMER_PHONE, phone)
				.putLong(PREF_KEY_CUSTOMER_ID, id)
				.apply();
		}
		
		return result;
	}
}
