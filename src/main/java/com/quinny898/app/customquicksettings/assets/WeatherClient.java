/*
 * Fetches current observations, three-day forecasts and location lookups from a public weather
 * feed service and turns them into string-only models. Every request goes through fetchText, which
 * reroutes the host via server() and returns the whole body, or an empty string on I/O failure.
 * RSS feeds are converted from XML to JSON with XmlToJson and then read by key, regex and
 * substring. Failures are printed and returned as null, except in searchLocations, which returns
 * the list it has built so far.
 */
package com.quinny898.app.customquicksettings.assets;

import com.quinny898.app.customquicksettings.DebugLog;
import com.quinny898.app.customquicksettings.R;

import fr.arnaudguyon.xmltojsonlib.XmlToJson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherClient {

    /**
     * Keywords are tested in a fixed order and the first match wins, so narrow combinations such
     * as heavy snow showers precede plain snow. night only matters for shower variants. For
     * example, "Light Rain Showers" at night fails every earlier test, matches rain+light+shower
     * and gives weather_bbc_9. Unmatched text gives weather_bbc_33, and weather must not be null.
     */
    public static int getWeatherIconRes(String weather, boolean night) {
        weather = weather.toLowerCase();
        return weather.contains("hazy") ? R.drawable.weather_bbc_32 :
                weather.contains("tropical") ? R.drawable.weather_bbc_31 :
                        weather.contains("fog") ? R.drawable.weather_bbc_6 :
                                weather.contains("mist") ? R.drawable.weather_bbc_5 :
                                        weather.contains("sand") ? R.drawable.weather_bbc_4 :
                                                weather.contains("clear") ? R.drawable.weather_bbc_0 :
                                                        weather.contains("thunder") && weather.contains("shower") ? (night ? R.drawable.weather_bbc_28 : R.drawable.weather_bbc_29) :
                                                                weather.contains("thunder") ? R.drawable.weather_bbc_30 :
                                                                        weather.contains("snow") && weather.contains("heavy") && weather.contains("shower") ? (night ? R.drawable.weather_bbc_25 : R.drawable.weather_bbc_26) :
                                                                                weather.contains("snow") && weather.contains("light") && weather.contains("shower") ? (night ? R.drawable.weather_bbc_22 : R.drawable.weather_bbc_23) :
                                                                                        weather.contains("snow") && weather.contains("light") ? R.drawable.weather_bbc_24 :
                                                                                                weather.contains("snow") && weather.contains("heavy") ? R.drawable.weather_bbc_27 :
                                                                                                        weather.contains("hail") && weather.contains("shower") ? (night ? R.drawable.weather_bbc_19 : R.drawable.weather_bbc_20) :
                                                                                                                weather.contains("hail") ? R.drawable.weather_bbc_21 :
                                                                                                                        weather.contains("sleet") && weather.contains("shower") ? (night ? R.drawable.weather_bbc_16 : R.drawable.weather_bbc_17) :
                                                                                                                                weather.contains("sleet") ? R.drawable.weather_bbc_18 :
                                                                                                                                        weather.contains("rain") && weather.contains("heavy") && weather.contains("shower") ? (night ? R.drawable.weather_bbc_13 : R.drawable.weather_bbc_14) :
                                                                                                                                                weather.contains("rain") && weather.contains("light") && weather.contains("shower") ? (night ? R.drawable.weather_bbc_9 : R.drawable.weather_bbc_10) :
                                                                                                                                                        weather.contains("rain") && weather.contains("light") ? R.drawable.weather_bbc_12 :
                                                                                                                                                                weather.contains("rain") && weather.contains("heavy") ? R.drawable.weather_bbc_11 :
                                                                                                                                                                        weather.contains("cloud") && weather.contains("thick") ? R.drawable.weather_bbc_8 :
                                                                                                                                                                                weather.contains("cloud") && weather.contains("partly") ? R.drawable.weather_bbc_2 :
                                                                                                                                                                                        weather.contains("cloud") ? R.drawable.weather_bbc_7 :
                                                                                                                                                                                                weather.contains("sunny") && weather.contains("intervals") ? R.drawable.weather_bbc_3 :
                                                                                                                                                                                                        weather.contains("sunny") ? R.drawable.weather_bbc_1 : R.drawable.weather_bbc_33;
    }

    /**
     * Takes the first occurrence of entry and returns the text starting one character past it, cut
     * at the next comma or at the end. For example, "Maximum Temperature:" in "Maximum
     * Temperature: 12°C (54°F), ..." gives "12°C (54°F)". Returns null when the label is absent.
     */
    private String extractValue(String s, String entry) {
        if (s.contains(entry)) {
            String result = s.substring(s.indexOf(entry) + entry.length() + 1);
            if (result.contains(","))
                result = result.substring(0, result.indexOf(","));
            return result;
        }
        return null;
    }

    /**
     * Lines are joined with no separator. Any IOException, including an HTTP error status, yields
     * an empty string instead of a partial body.
     */
    private String fetchText(URL url) {
        String s = "";
        try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(new URL(server(url.toString())).openStream()))) {
            String inputLine;

            while ((inputLine = in.readLine()) != null)
                s += inputLine;
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
            s = "";
        }
        return s;
    }

    /**
     * The published hosts, or the local stand-in when the system property weather.server is set
     * (e.g. http://127.0.0.1:8080); quotes and spaces are escaped there as Android's HTTP stack does.
     */
    static String server(String url) {
        String host = System.getProperty("weather.server");
        // The anchored replaceFirst swaps only the scheme and host and keeps the path and query.
        // With the property unset, the URL comes back untouched.
        return host == null ? url : url.replaceFirst("^https?://[^/]+", host).replace("\"", "%22").replace(" ", "%20");
    }

    public static boolean isNightTime() {
        Date date = new Date();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // True for hours 18 through 23. For hour 20, the first bracket is false, so the AND is
        // false and the result is true. For hour 5, both brackets hold, so the result is false.
        return !((hour < 18 || hour > 21) && (hour < 21 || hour > 24));
    }

    /**
     * Takes the text after the first "(" and drops the last character, so "12°C (54°F)" gives
     * "54°F". Without "(", indexOf returns -1 and the whole string minus its last character is
     * returned.
     */
    private String extractInParentheses(String source) {
        return source == null ? null :
                source.substring(source.indexOf("(") + 1, source.length() - 1);
    }

    /**
     * Returns the text before the first space, such as "12°C". A value with no space makes
     * substring(0, -1) throw StringIndexOutOfBoundsException.
     */
    private String extractFirstWord(String source) {
        return source == null ? null :
                source.substring(0, source.indexOf(" "));
    }

    /**
     * Names followed by a space are replaced first, so "South Easterly" becomes "SEasterly" and
     * then "SE".
     */
    private String abbreviateDirection(String s) {
        return s.replace("North ", "N").
                replace("South ", "S").
                replace("East ", "E").
                replace("West ", "W").
                replace("Southerly", "S").
                replace("Northerly", "N").
                replace("Westerly", "W").
                replace("Easterly", "E");
    }

    /**
     * CurrentWeather is an inner class and needs a client instance to be created, which this
     * factory supplies.
     */
    public CurrentWeather createCurrentWeather() {
        return new CurrentWeather();
    }

    public CurrentWeather getCurrentWeather(String id) {
        String urlStr = String.format("http://open.live.bbc.co.uk/weather/feeds/en/%s/observations.rss", id);
        CurrentWeather weather;

        try {
            URL url = new URL(urlStr);
            String s = fetchText(url);
            JSONObject jsonObject = new XmlToJson.Builder(s).build().toJson();
            DebugLog.log("CQSDW", jsonObject.toString());
            // If the title doesn't match this whole-string pattern, replaceAll changes nothing and
            // the full title becomes the location.
            String location = jsonObject.getJSONObject("rss").getJSONObject("channel").getString("title").replaceAll("BBC Weather - Observations for  (.*), .*", "$1");
            jsonObject = jsonObject.getJSONObject("rss").getJSONObject("channel").getJSONObject("item");
            weather = new CurrentWeather();

            weather.location = location;
            String title = jsonObject.getString("title"),
                    description = jsonObject.getString("description");

            // Greedy groups split a title like "Monday - 13:00 BST: Light Cloud, 12°C (54°F)" into
            // "Monday", "13:00" plus "BST", "Light Cloud", "12°C" and "54°F". On no match these
            // fields stay null, but the object is still returned.
            Pattern p = Pattern.compile("(.*) - (.*) (.*): (.*), (.*) \\((.*)\\)");
            Matcher m = p.matcher(title);

            if (m.matches()) {
                weather.dayName = m.group(1);
                weather.time = m.group(2) + " " + m.group(3);
                weather.condition = m.group(4);
                weather.temperature = m.group(5);
                weather.temperatureInParentheses = m.group(6);
            }

            // Only a description that matches the whole pattern fills wind, humidity, pressure and
            // visibility.
            p = Pattern.compile("Temperature: .* Wind Direction: (.*), Wind Speed: (.*), Humidity: (.*), Pressure: (.*), Visibility: (.*)");
            m = p.matcher(description);

            if (m.matches()) {
                weather.windDirection = abbreviateDirection(m.group(1));
                weather.windSpeed = m.group(2);
                weather.humidity = m.group(3);
                weather.pressure = m.group(4);
                weather.visibility = m.group(5);
                int windMph;
                try {
                    // "10mph" becomes 10, then (int)(10 × 1.60934) = 16, truncated rather than
                    // rounded. Anything that is not a bare integer once "mph" is removed counts as
                    // 0.
                    windMph = Integer.parseInt(weather.windSpeed.replace("mph", ""));
                } catch (NumberFormatException e) {
                    windMph = 0;
                }
                weather.windSpeedKmh = String.valueOf((int) (windMph * 1.60934));
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            weather = null;
        } catch (JSONException e) {
            e.printStackTrace();
            weather = null;
        }
        return weather;
    }

    /**
     * A name such as "Leeds" with container "West Yorkshire" becomes "Leeds, West Yorkshire" for
     * both name and description, and the id becomes value. The results array sits under response
     * then results. Any JSON error, including one from an empty body, discards the parsed entries
     * and returns null.
     */
    public List<TileModels.TileEntry> getLocationsNear(double lat, double lng) {
        String urlStr = "https://open.live.bbc.co.uk/locator/locations?locale=en&la=" + lat + "&lo=" + lng + "&format=json";
        List<TileModels.TileEntry> list;
        try {
            URL url = new URL(urlStr);
            String s = fetchText(url);
            JSONObject jsonObject = new JSONObject(s);
            jsonObject = jsonObject.getJSONObject("response").getJSONObject("results");
            JSONArray array = jsonObject.getJSONArray("results");
            list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                TileModels.TileEntry entry = new TileModels.TileEntry();
                String name;
                if (object.has("container"))
                    name = object.getString("name") + ", " + object.getString("container");
                else
                    name = object.getString("name");
                entry.name = name;
                entry.description = name;
                entry.value = object.getString("id");
                list.add(entry);
            }
        } catch (MalformedURLException | JSONException e) {
            e.printStackTrace();
            list = null;
        }
        return list;
    }

    public ForecastDay createForecastDay() {
        return new ForecastDay();
    }

    /**
     * Each title is split at its first colon and first comma. For example, "Monday: Light Rain,
     * ..." gives "Monday" and "Light Rain", which starts two characters after the colon to skip ":
     * ".
     */
    public List<ForecastDay> getThreeDayForecast(String id) {
        String urlStr = String.format("http://open.live.bbc.co.uk/weather/feeds/en/%s/3dayforecast.rss", id);
        List<ForecastDay> forecast;

        try {
            URL url = new URL(urlStr);
            String s = fetchText(url);
            JSONObject jsonObject = new XmlToJson.Builder(s).build().toJson();

            DebugLog.log("CQSDW", jsonObject.toString());

            // Requires item to be a JSON array; otherwise JSONException makes the method return
            // null.
            JSONArray items = jsonObject.getJSONObject("rss").getJSONObject("channel").getJSONArray("item");
            forecast = new ArrayList<>();

            for (int i = 0; i < items.length(); i++) {
                ForecastDay day = new ForecastDay();
                String title = items.getJSONObject(i).getString("title");
                String description = items.getJSONObject(i).getString("description");

                day.dayName = title.substring(0, title.indexOf(":"));
                day.condition = title.substring(title.indexOf(":") + 2, title.indexOf(","));
                // Each temperature value is split into the part before its first space and the
                // part inside the parentheses.
                day.minTemperature = extractFirstWord(extractValue(description, "Minimum Temperature:"));
                day.minTemperatureInParentheses = extractInParentheses(extractValue(description, "Minimum Temperature:"));
                day.maxTemperature = extractFirstWord(extractValue(description, "Maximum Temperature:"));
                day.maxTemperatureInParentheses = extractInParentheses(extractValue(description, "Maximum Temperature:"));
                // These labels have no colon, so the single character extractValue skips is the
                // one directly after the label.
                day.windDirection = abbreviateDirection(extractValue(description, "Wind Direction"));
                day.windSpeed = extractValue(description, "Wind Speed");
                day.visibility = extractValue(description, "Visibility");
                day.pressure = extractValue(description, "Pressure");
                day.humidity = extractValue(description, "Humidity");
                day.uvRisk = extractValue(description, "UV Risk");
                day.pollution = extractValue(description, "Pollution");
                day.sunset = extractValue(description, "Sunset");
                day.sunrise = extractValue(description, "Sunrise");
                day.link = items.getJSONObject(i).getString("link");

                DebugLog.log("CQSDW", day.dayName);
                DebugLog.log("CQSDW", day.condition);
                DebugLog.log("CQSDW", day.minTemperature);

                forecast.add(day);
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
            forecast = null;
        } catch (JSONException e) {
            e.printStackTrace();
            forecast = null;
        }
        return forecast;
    }

    /**
     * Never returns null. An empty query skips the request, a response without results gives an
     * empty list, and an error part-way keeps the entries already added. The query is URL-encoded,
     * so "New York" is sent as "New+York".
     */
    public List<TileModels.TileEntry> searchLocations(String query) {
        List<TileModels.TileEntry> results = new ArrayList<>();

        if (!query.isEmpty()) {
            try {
                URL url = new URL(String.format("http://www.bbc.co.uk/locator/default/en-GB/search.json?search=%s", URLEncoder.encode(query, "UTF-8")));
                String s = fetchText(url);

                JSONObject object = new JSONObject(s);

                if (object.has("results")) {
                    JSONArray array = object.getJSONArray("results");
                    DebugLog.log("CQSD", String.valueOf(array));
                    for (int i = 0; i < array.length(); i++) {
                        TileModels.TileEntry entry = new TileModels.TileEntry();
                        // description gets the full name and name the short one, unlike
                        // getLocationsNear, which puts the same text in both.
                        entry.description = array.getJSONObject(i).getString("fullName");
                        entry.name = array.getJSONObject(i).getString("name");
                        entry.value = array.getJSONObject(i).getString("id");
                        results.add(entry);
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return results;
    }

    /**
     * Every field is raw feed text and stays null when its pattern did not match.
     */
    public class CurrentWeather {
        public String location, dayName, time, condition, temperature, temperatureInParentheses, windDirection, windSpeed, windSpeedKmh, humidity, pressure, visibility;
    }

    /**
     * Fields stay null when their label is missing from the item description.
     */
    public class ForecastDay {
        public String dayName, condition, minTemperature, minTemperatureInParentheses, maxTemperature, maxTemperatureInParentheses, windDirection, windSpeed, windSpeedKmh, visibility, pressure, humidity, uvRisk, pollution, sunrise, sunset, link;
    }
}
