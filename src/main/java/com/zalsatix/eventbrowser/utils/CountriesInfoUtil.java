/*
 * Holds one process-wide map of country codes to CountryInfo. The map is loaded first from a
 * serialized file in app-private storage on a background thread, and otherwise from a network
 * request whose result is written back to that file. getCountryInfo hands the map to a callback at
 * once when it is loaded; if not, it starts a request that calls the callback on success. A static
 * helper checks whether a set of form fields has both a phone-number field and a country role.
 */
package com.zalsatix.eventbrowser.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.model.dynamicauthentication.Field;
import com.zalsatix.model.jsonobjects.CountryInfo;
import com.zalsatix.network.NetworkResponseHandler;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

public class CountriesInfoUtil {

	private final static String TAG = CountriesInfoUtil.class.getName();

	private final static String FILE_NAME = "countries_info_map";

	private static CountriesInfoUtil instance = null;

	private Map<String, CountryInfo> map = null;

	private Context context;
	private Integer getCountryCodesRequestId = null;

	private CountriesInfoUtil(Context context) {
		Log.i(TAG, "CountryInfo creating singleton instance");
		this.context = context;

		// The disk read starts as soon as the instance exists. While it runs, or if the file is
		// missing or unreadable, the map is null and getCountryInfo asks the network instead.
		new ReadMapAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public static CountriesInfoUtil getInstance(Context context) {
		if (CountriesInfoUtil.instance == null)
			instance = new CountriesInfoUtil(context);

		return instance;
	}

	public static interface OnCountryInfoReturned {
		public void onResultReady(Map<String, CountryInfo> countryInfoMap);
	}

	public void getCountryInfo(OnCountryInfoReturned callback) {
		executeCallback(callback);

		// A loaded map has already been handed to the callback above, so no request is made.
		if (map != null)
			return;

		if (callback == null) {
			getMap(null);
		} else {
			// A request already on its way (such as the preload without a callback) would not call
			// this callback, so it gets its own.
			getMap(callback);
		}
	}

	private void writeMapToDisk(Map<String, CountryInfo> map) throws IOException {
		FileOutputStream fos = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
		ObjectOutputStream oos = new ObjectOutputStream(fos);

		// The whole map is written with Java serialization and replaces any earlier file, so the
		// map and its CountryInfo values must be Serializable.
		oos.writeObject(map);
		oos.flush();

		fos.close();
	}

	@SuppressWarnings({"unchecked"})
	private Map<String, CountryInfo> readMapFromDisk() throws IOException, ClassNotFoundException {
		try (FileInputStream fis = context.openFileInput(FILE_NAME);
			 ObjectInputStream ois = new ObjectInputStream(fis)) {
			return (Map<String, CountryInfo>) ois.readObject();
		}
	}

	private void getMap(final OnCountryInfoReturned callback) {
		IliApplication.getInstance().getIliRequester()
				.getCountryCodes(new NetworkResponseHandler<Map<String, CountryInfo>>() {
					@Override
					public void onSuccess(Map<String, CountryInfo> response) {
						handleGetMapResponse(response, callback);
						getCountryCodesRequestId = null;
					}

					@Override
					public void handleCommonErrorBehaviour() {
						getCountryCodesRequestId = null;
					}

					@Override
					public void onRequestAddedToQueue(int networkRequestId) {
						getCountryCodesRequestId = networkRequestId;
					}
				});
	}

	private void handleGetMapResponse(Map<String, CountryInfo> result, OnCountryInfoReturned callback) throws IllegalArgumentException {

		// A null response clears any map read from disk and writes nothing, so the callback is
		// then not called.
		map = result;

		try {
			if (map != null) {
				Log.i(TAG, "Writing map to disk");
				writeMapToDisk(map);
			}

		} catch (IOException e) {
			// A failed write only shows a toast; the map stays in memory and the callback still
			// runs.
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
		}

		handlePostExecute(callback);
	}

	private void handlePostExecute(OnCountryInfoReturned callback) {
		if (callback != null)
			getCountryCodesRequestId = null;

		executeCallback(callback);
	}

	private void executeCallback(OnCountryInfoReturned callback) {
		if (this.map != null && callback != null) {
			callback.onResultReady(map);
		}
	}

	public static boolean hasCountryPhoneWiring(Field[] fields) {

		boolean hasField = false;

		boolean hasWire = false;

		// The two checks may be met by different fields. Example: a field typed "phone number"
		// with role "mobile" plus a field typed "list" with role "Country" give true. An empty
		// array gives false.
		for (Field field: fields) {
			if (field.getType().equalsIgnoreCase("phone number"))
				hasField = true;

			if (field.getRole().equalsIgnoreCase("country"))
				hasWire = true;
		}

		return hasField && hasWire;
	}

	private class ReadMapAsync extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			Log.i(TAG, "Attempting to read map from local storage");

			try {
				map = readMapFromDisk();
			} catch (Exception e) {
				Log.i(TAG, "Error reading map from disk", e);
			}

			return null;

		}
	}

}
