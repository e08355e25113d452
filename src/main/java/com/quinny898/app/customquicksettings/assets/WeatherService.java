/*
 * Fetches weather and place-search results from a remote JSON query service and turns them into
 * plain holder objects for display. Each public lookup builds a query URL, reads the whole
 * response as one string through fetchText, and walks the parsed JSON by fixed key paths. A
 * malformed URL or a JSON error yields null from getWeather and searchPlacesByCoordinates, but a
 * possibly empty list from searchPlaces. windDirection and isRegionType format parts of those
 * results, and the static weatherIcon maps a numeric condition code to a drawable. No state is
 * kept between calls.
 */
package com.quinny898.app.customquicksettings.assets;

import android.net.Uri;

import com.quinny898.app.customquicksettings.DebugLog;
import com.quinny898.app.customquicksettings.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherService {
	
	
	/**
	 * One forecast entry as getWeather fills it: high and low already carry the degree sign and
	 * unit letter, and code is the condition code kept as text.
	 */
	public static class ForecastDay {
		public String day;
		public String high;
		public String low;
		public String text;
		public String code;
	}
	
	/**
	 * Current conditions held as text ready for display, with units and symbols already appended
	 * by getWeather.
	 */
	public static class CurrentWeather {
		public String condition;
		public String code;
		public String temperature;
		public String windDirection;
		public String windSpeed;
		public String humidity;
		public String extra;
		public String city;
		public String pressure;
	}
	
	/**
	 * Result of getWeather: current conditions plus the forecast days in the order the response
	 * lists them.
	 */
	public static class WeatherData {
		public CurrentWeather current;
		public List<ForecastDay> forecast;
	}
	
	// Maps degrees onto 16 compass points, 22.5 degrees apart
	private String windDirection(double d) {
		// Scaling by 10 and taking the remainder of 3600 keeps tenths of a degree while folding
		// 360 and above back to 0, and dividing by 225 counts 22.5-degree steps; for example 45
		// gives 450/225 = 2, NE, and 350 gives 3500/225 ≈ 15.56, rounded to 16.
		int direction = (int) Math.round(10.0 * d % 3600.0 / 225.0);
		// N appears again at index 16 because rounding turns any direction from 348.75 up to just
		// under 360 into 16, which must still read as north.
		String[] directions = { "N", "NNE", "NE", "ENE", "E", "ESE", "SE",
				"SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW", "N" };
		return directions[direction];
	}
	
	/**
	 * Reads the whole response body into one string, joining lines with no separator, so line
	 * breaks are dropped; on an IOException it prints the trace and returns an empty string, which
	 * the JSON parsing in the callers then rejects.
	 */
	private String fetchText(URL url) {
		String text = "";
		BufferedReader reader;
		try {
			// The given URL is not opened directly: its string goes through WeatherClient.server
			// and the returned string is what gets opened.
			reader = new BufferedReader(new InputStreamReader(
					new URL(WeatherClient.server(url.toString())).openStream()));
			String line;
			do {
				if ((line = reader.readLine()) == null) {
					break;
				}
				text += line;
			} while (true);
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
			text = "";
		}
		return text;
	}
	
	/**
	 * Exact, case-sensitive match of a place's admin type against seven region kinds; searchPlaces
	 * uses it to decide whether admin1 or admin2 belongs in a display name.
	 */
	private boolean isRegionType(String s){
		return s.equals("State") || s.equals("State/Territory") ||
			s.equals("County") || s.equals("Prefecture") || s.equals("Province") || 
			s.equals("Special Administrative Region") || s.equals("Federal District");
	}
	
	public CurrentWeather createCurrentWeather(){
		return new CurrentWeather();
	}
	public ForecastDay createForecastDay(){
		return new ForecastDay();
	}
	
	/**
	 * Maps a condition code from 0 to 47 to a drawable, using the night flag only for the shower,
	 * hail-shower and thunderstorm codes that have two variants; codes 27 to 30 pick night or day
	 * art by the code itself, and any other value, negatives included, falls to the default
	 * drawable.
	 */
	public static int weatherIcon(int id, boolean night) {
		// This starting value never survives, since every case and the default assign resourceId.
		int resourceId = R.drawable.weather_yahoo_snow_showers_night;

		switch (id) {

		case 0:
			resourceId = R.drawable.weather_yahoo_tornado;
			break;
		case 1:
			resourceId = R.drawable.weather_yahoo_storm;
			break;
		case 2:
			resourceId = R.drawable.weather_yahoo_hurricane;
			break;
		case 3:
			resourceId = R.drawable.weather_yahoo_lightning;
			break;
		case 4:
			resourceId = R.drawable.weather_yahoo_thunderstorms;
			break;
		case 5:
			resourceId = R.drawable.weather_yahoo_hail;
			break;
		case 6:
			resourceId = R.drawable.weather_yahoo_hail;
			break;
		case 7:
			resourceId = R.drawable.weather_yahoo_hail;
			break;
		case 8:
			resourceId = night ? R.drawable.weather_yahoo_hail_showers_night
					: R.drawable.weather_yahoo_hail_showers_day;
			break;
		case 9:
			resourceId = R.drawable.weather_yahoo_wet;
			break;
		case 10:
			resourceId = night ? R.drawable.weather_yahoo_hail_showers_night
					: R.drawable.weather_yahoo_hail_showers_day;
			break;
		case 11:
			resourceId = night ? R.drawable.weather_yahoo_showers_night
					: R.drawable.weather_yahoo_showers_day;
			break;
		case 12:
			resourceId = night ? R.drawable.weather_yahoo_showers_night
					: R.drawable.weather_yahoo_showers_day;
			break;
		case 13:
			resourceId = night ? R.drawable.weather_yahoo_snow_showers_night
					: R.drawable.weather_yahoo_snow_showers_day;
			break;
		case 14:
			resourceId = night ? R.drawable.weather_yahoo_snow_showers_night
					: R.drawable.weather_yahoo_snow_showers_day;
			break;
		case 15:
			resourceId = R.drawable.weather_yahoo_snow;
			break;
		case 16:
			resourceId = R.drawable.weather_yahoo_snow;
			break;
		case 17:
			resourceId = R.drawable.weather_yahoo_hail;
			break;
		case 18:
			resourceId = R.drawable.weather_yahoo_hail;
			break;
		case 19:
			resourceId = R.drawable.weather_yahoo_dust;
			break;
		case 20:
			resourceId = R.drawable.weather_yahoo_fog;
			break;
		case 21:
			resourceId = R.drawable.weather_yahoo_haze;
			break;
		case 22:
			resourceId = R.drawable.weather_yahoo_dust;
			break;
		case 23:
			resourceId = R.drawable.weather_yahoo_wind;
			break;
		case 24:
			resourceId = R.drawable.weather_yahoo_wind;
			break;
		case 25:
			resourceId = R.drawable.weather_yahoo_cold;
			break;
		case 26:
			resourceId = R.drawable.weather_yahoo_cloudy;
			break;
		case 27:
			resourceId = R.drawable.weather_yahoo_cloudy_night;
			break;
		case 28:
			resourceId = R.drawable.weather_yahoo_cloudy_day;
			break;
		case 29:
			resourceId = R.drawable.weather_yahoo_p_cloudy_night;
			break;
		case 30:
			resourceId = R.drawable.weather_yahoo_p_cloudy_day;
			break;
		case 31:
			resourceId = R.drawable.weather_yahoo_clear;
			break;
		case 32:
			resourceId = R.drawable.weather_yahoo_sun;
			break;
		case 33:
			resourceId = R.drawable.weather_yahoo_clear;
			break;
		case 34:
			resourceId = R.drawable.weather_yahoo_sun;
			break;
		case 35:
			resourceId = R.drawable.weather_yahoo_hail;
			break;
		case 36:
			resourceId = R.drawable.weather_yahoo_hot;
			break;
		case 37:
			resourceId = night ? R.drawable.weather_yahoo_thunderstorms_night
					: R.drawable.weather_yahoo_thunderstorms_day;
			break;
		case 38:
			resourceId = night ? R.drawable.weather_yahoo_thunderstorms_night
					: R.drawable.weather_yahoo_thunderstorms_day;
			break;
		case 39:
			resourceId = night ? R.drawable.weather_yahoo_thunderstorms_night
					: R.drawable.weather_yahoo_thunderstorms_day;
			break;
		case 40:
			resourceId = night ? R.drawable.weather_yahoo_showers_night
					: R.drawable.weather_yahoo_showers_day;
			break;
		case 41:
			resourceId = R.drawable.weather_yahoo_snow;
			break;
		case 42:
			resourceId = night ? R.drawable.weather_yahoo_snow_showers_night
					: R.drawable.weather_yahoo_snow_showers_day;
			break;
		case 43:
			resourceId = R.drawable.weather_yahoo_snow;
			break;
		case 44:
			resourceId = R.drawable.weather_yahoo_partly_cloudy;
			break;
		case 45:
			resourceId = night ? R.drawable.weather_yahoo_thunder_showers_night
					: R.drawable.weather_yahoo_thunder_showers_day;
			break;
		case 46:
			resourceId = night ? R.drawable.weather_yahoo_snow_showers_night
					: R.drawable.weather_yahoo_snow_showers_day;
			break;
		case 47:
			resourceId = night ? R.drawable.weather_yahoo_thunder_showers_night
					: R.drawable.weather_yahoo_thunder_showers_day;
			break;
		default:
			resourceId = R.drawable.weather_bbc_33;
			break;

		}

		return resourceId;
	}

	/**
	 * Builds one query for the given woeid, inserted as is without encoding, asking for Fahrenheit
	 * when usF is true and Celsius otherwise, both in the query and in the unit parameter. Returns
	 * null when the URL is malformed or the JSON lacks an expected key, which includes the empty
	 * string fetchText returns after a network error.
	 */
	public WeatherData getWeather(String woeid, boolean usF) {
		String url = "https://query.yahooapis.com/v1/public/yql?q=select%20*%20from%20weather.forecast%20where%20woeid%20in%20(select%20woeid%20from%20geo.places(1)%20where%20woeid%3D"
				+ woeid
				+ ")"
				+ "AND%20u=\""
				+ (usF ? "f" : "c")
				+ "\"&format=json"
				+ (usF ? "&unit=f" : "&unit=c");
		WeatherData result = null;
		try {
			DebugLog.log("CQSDW", url);
			String data = fetchText(new URL(url));
			JSONObject json = new JSONObject(data);
			DebugLog.log("CQSDW", data);
			JSONObject query = json.getJSONObject("query").getJSONObject("results");
			JSONObject channel = query.getJSONObject("channel");
			// These unit strings are appended to values below, so with unit F a temp of 72 becomes
			// 72°F, and a speed unit of mph turns 10 into 10mph with no space.
			String tUnit = channel.getJSONObject("units").getString("temperature");
			String sUnit = channel.getJSONObject("units").getString("speed");
			CurrentWeather currentWeather = new CurrentWeather();
			currentWeather.city = channel.getJSONObject("location").getString("city");
			JSONObject item = channel.getJSONObject("item");
			currentWeather.temperature = (item.getJSONObject("condition").getString("temp") + "°" + tUnit);
			currentWeather.condition = (item.getJSONObject("condition").getString("text"));
			currentWeather.code = (item.getJSONObject("condition").getString("code"));
			// The wind direction arrives as a numeric string and becomes a compass point; for
			// example 200 gives 2000/225 ≈ 8.89, rounded to 9, SSW.
			currentWeather.windDirection = (windDirection(Double.parseDouble(channel.getJSONObject("wind").getString("direction"))));
			currentWeather.windSpeed = (channel.getJSONObject("wind").getString("speed") + sUnit);
			currentWeather.humidity = (channel.getJSONObject("atmosphere").getString("humidity") + "%");
			JSONArray forecast = item.getJSONArray("forecast");

			List<ForecastDay> forecastResult = new ArrayList<ForecastDay>();
			for (int i = 0; i < forecast.length(); i++) {
				JSONObject day = forecast.getJSONObject(i);
				ForecastDay forecastDay = new ForecastDay();
				forecastDay.day = (day.getString("day"));
				forecastDay.text = (day.getString("text"));
				forecastDay.code = (day.getString("code"));
				forecastDay.high = (day.getString("high") + "°" + tUnit);
				forecastDay.low = (day.getString("low") + "°" + tUnit);
				forecastResult.add(forecastDay);
			}
			// result is only created after every field has parsed, so a caller never receives a
			// partly filled WeatherData.
			result = new WeatherData();
			result.current = (currentWeather);
			result.forecast = (forecastResult);

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Reverse lookup for a latitude and longitude: it reads the single place object in the results
	 * and turns each nested object holding woeid, type and content into an entry, skipping a
	 * nested key named place. Returns null on a malformed URL or JSON error, for instance when the
	 * results hold an array of places or no place at all.
	 */
	public List<TileModels.TileEntry> searchPlacesByCoordinates(double lat, double lon){
		String url = "https://query.yahooapis.com/v1/public/yql?q=select%20*%20from%20geo.places%20where%20text%3D%22("+lat+","+lon+")%22&format=json";
		try {
			String data = fetchText(new URL(url));
			DebugLog.log("CQSD", url);
			DebugLog.log("CQSD", data);
			JSONObject json = new JSONObject(data).getJSONObject("query")
					.getJSONObject("results").getJSONObject("place");
			Iterator<?> keys = json.keys();
			String key;
			JSONObject jsonObject;
			List<TileModels.TileEntry> result = new ArrayList<>();
			while(keys.hasNext()){
				key = keys.next().toString();
				DebugLog.log("CQSD", "Key "+key);
				if(json.get(key) instanceof JSONObject){
					jsonObject = json.getJSONObject(key);
					DebugLog.log("CQSD", jsonObject.toString());
					if((!key.equals("place")) && jsonObject.has("woeid") && jsonObject.has("type") && jsonObject.has("content")){
						TileModels.TileEntry city = new TileModels.TileEntry();
						city.value = (jsonObject.getString("woeid"));
						// description and name get the same text; content Springfield with type
						// County gives Springfield (County).
						city.description = (jsonObject.getString("content") + " (" + jsonObject.getString("type") + ")");
						city.name = (city.description);
						result.add(city);
					}
				}
			}
			return result;
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public List<TileModels.TileEntry> searchPlaces(String query){
		List<TileModels.TileEntry> result = new ArrayList<>();
		// The argument goes, URL-encoded, into the text match with a trailing * wildcard.
		String url = "http://query.yahooapis.com/v1/public/yql?q=select%20*%20from%20geo.places%20where%20text%3D%22"
				+ Uri.encode(query) + "*%22&format=json";
		try {
			String data = fetchText(new URL(url));
			// A single match comes as one "place" object instead of an array.
			JSONObject results = new JSONObject(data).getJSONObject("query").getJSONObject("results");
			// optJSONArray returns null when place is a single object, so that case is wrapped in
			// a one-element array; if place is missing, getJSONObject throws and the empty list is
			// returned.
			JSONArray places = results.optJSONArray("place") != null ? results.getJSONArray("place")
					: new JSONArray().put(results.getJSONObject("place"));
			for(int i=0;i<places.length();i++){
				JSONObject place = places.getJSONObject(i);
				// Errors are caught per place, so a place missing a key such as country or woeid
				// is skipped before anything is added and the loop moves on.
				try {
					// Only towns (place type code 7) are listed
					if(place.getJSONObject("placeTypeName").getString("code").equals("7")){
						String placeName = place.getString("name");
						String name;
						// admin1 wins over admin2: for name Springfield with admin1 type State and
						// content Ohio the description is Springfield, Ohio, then the country;
						// when neither region type qualifies only the country follows the name.
						if(place.optJSONObject("admin1") != null && isRegionType(place.getJSONObject("admin1").getString("type"))){
							name = placeName +", "+place.getJSONObject("admin1").getString("content") +
									", "+ place.getJSONObject("country").getString("content");
						}else if(place.optJSONObject("admin2") != null && isRegionType(place.getJSONObject("admin2").getString("type"))){
							name = placeName +", "+place.getJSONObject("admin2").getString("content") +
									", "+ place.getJSONObject("country").getString("content");
						}else{
							name = placeName + ", "+place.getJSONObject("country").getString("content");
						}
						TileModels.TileEntry city = new TileModels.TileEntry();
						city.description = (name);
						// name keeps the bare place name, while description carries the region and
						// country.
						city.name = (placeName);
						city.value = (place.getString("woeid"));
						result.add(city);
					}
					
				} catch (JSONException e){
					
				}
			}
		} catch (MalformedURLException | JSONException e) {
			e.printStackTrace();
		}
		// Never null: a failed request or parse returns the list gathered so far, which may be
		// empty.
		return result;
		
	}

}
