// Stand-in for the weather web services the app reads, which no longer exist: the BBC observation and
// 3-day forecast RSS feeds, the BBC place locator (JSON) and Yahoo's YQL weather and geo.places (JSON).
// It answers the same paths on a local port and computes every answer from what is asked: places from
// the query text or the coordinates, weather from the location id and the date (a hash, so the same
// request gives the same answer all day). Start it with
//   java -cp target/classes weatherserver.WeatherServer 8080
// and point the app at it with the system property weather.server=http://127.0.0.1:8080.
package weatherserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.TextStyle;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WeatherServer {
    // BBC text, Yahoo text, Yahoo condition code
    static final String[][] CONDITIONS = {{"Sunny", "Sunny", "32"}, {"Sunny Intervals", "Mostly Sunny", "34"},
            {"Partly Cloudy", "Partly Cloudy", "30"}, {"Thick Cloud", "Cloudy", "26"}, {"Light Rain", "Showers", "11"},
            {"Heavy Rain", "Rain", "12"}, {"Mist", "Haze", "21"}, {"Fog", "Foggy", "20"},
            {"Thundery Shower", "Thunderstorms", "4"}, {"Light Snow", "Light Snow Showers", "14"}, {"Clear Sky", "Clear", "31"}};
    static final String[] WINDS = {"Northerly", "North Easterly", "Easterly", "South Easterly", "Southerly",
            "South Westerly", "Westerly", "North Westerly"};
    static final String[] SUFFIXES = {"Hill", "Bridge", "Market", "Green", "Bay", "Falls", "Heights", "Vale"};
    static final String[] REGIONS = {"Northshire", "Westmoor", "Eastvale", "Southmere", "Highland", "Lowfield"};
    static final String[] COUNTRIES = {"United Kingdom", "Ireland", "France", "Germany", "Spain", "Norway", "Canada"};
    static final String[] SYLLABLES = {"ka", "lor", "mi", "ven", "to", "sar", "bel", "du", "rin", "go", "ha", "nel"};

    /** Places handed out so far, by id: {name, region, country}. Other ids get a name made from their digits. */
    static final Map<String, String[]> PLACES = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Weather stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts on 127.0.0.1; port 0 picks a free port. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", WeatherServer::handle);
        server.start();
        return server;
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
        String body = null, type = "application/json";
        Matcher feed = Pattern.compile("/weather/feeds/en/(\\d{7})/(observations|3dayforecast)\\.rss").matcher(path);
        if (feed.matches()) {
            body = feed.group(2).equals("observations") ? observations(feed.group(1)) : forecast(feed.group(1));
            type = "application/rss+xml";
        } else if (path.equals("/locator/locations")) {
            body = "{\"response\":{\"results\":{\"results\":[" + near(param(query, "la"), param(query, "lo")) + "]}}}";
        } else if (path.equals("/locator/default/en-GB/search.json")) {
            body = "{\"results\":[" + search(param(query, "search")) + "]}";
        } else if (path.equals("/v1/public/yql")) {
            body = yql(param(query, "q"), param(query, "unit"));
        }
        byte[] bytes = (body == null ? "Not found" : body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String param(String query, String name) {
        for (String pair : query.split("&"))
            if (pair.startsWith(name + "="))
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        return "";
    }

    static int hash(String s) {
        int h = s.hashCode() * 0x9E3779B1;
        return (h ^ (h >>> 15)) & 0x7fffffff;
    }

    static String pick(String[] list, int h) {
        return list[h % list.length];
    }

    /** Registers a place and returns its 7-digit id. */
    static String place(String name, String region, String country) {
        String id = String.valueOf(1000000 + hash(name + "|" + region + "|" + country) % 9000000);
        PLACES.put(id, new String[]{name, region, country});
        return id;
    }

    static String[] placeOf(String id) {
        String[] p = PLACES.get(id);
        if (p != null) return p;
        int h = hash(id);
        return new String[]{coined(h), pick(REGIONS, h / 7), pick(COUNTRIES, h / 11)};
    }

    static String coined(int h) {
        String s = pick(SYLLABLES, h) + pick(SYLLABLES, h / 13) + pick(SYLLABLES, h / 169);
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    static String esc(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;");
    }

    /** Places named after the text: the text itself and two places built on it; none without a letter. */
    static String[][] named(String text) {
        text = text.replace("*", "").trim();
        if (!text.matches(".*\\p{L}.*")) return new String[0][];
        String base = Character.toUpperCase(text.charAt(0)) + text.substring(1);
        int h = hash(base.toLowerCase(Locale.ROOT));
        String[][] out = new String[3][];
        for (int i = 0; i < 3; i++) {
            String name = i == 0 ? base : base + " " + pick(SUFFIXES, h / (i * 3 + 1));
            String region = pick(REGIONS, h / (i + 5)), country = pick(COUNTRIES, h / (i + 17));
            out[i] = new String[]{name, region, country, place(name, region, country)};
        }
        return out;
    }

    /** The place at the coordinates and its two neighbours 0.1 degree north and east; none off the globe. */
    static String[][] around(String la, String lo) {
        double lat, lon;
        try {
            lat = Double.parseDouble(la);
            lon = Double.parseDouble(lo);
        } catch (NumberFormatException e) {
            return new String[0][];
        }
        if (Math.abs(lat) > 90 || Math.abs(lon) > 180) return new String[0][];
        String[][] out = new String[3][];
        for (int i = 0; i < 3; i++) {
            int h = hash(Math.round(lat * 10 + (i == 1 ? 1 : 0)) + "," + Math.round(lon * 10 + (i == 2 ? 1 : 0)));
            String name = coined(h), region = pick(REGIONS, h / 7), country = pick(COUNTRIES, h / 11);
            out[i] = new String[]{name, region, country, place(name, region, country)};
        }
        return out;
    }

    static String search(String text) {
        StringBuilder sb = new StringBuilder();
        for (String[] p : named(text))
            sb.append(sb.length() > 0 ? "," : "").append("{\"id\":\"").append(p[3]).append("\",\"name\":\"").append(esc(p[0]))
                    .append("\",\"fullName\":\"").append(esc(p[0] + ", " + p[2])).append("\"}");
        return sb.toString();
    }

    static String near(String la, String lo) {
        StringBuilder sb = new StringBuilder();
        for (String[] p : around(la, lo))
            sb.append(sb.length() > 0 ? "," : "").append("{\"id\":\"").append(p[3]).append("\",\"name\":\"").append(esc(p[0]))
                    .append("\",\"container\":\"").append(esc(p[1])).append("\"}");
        return sb.toString();
    }

    /** Weather of a place on a day (0 = today): condition row, max C, min C, wind mph, wind degrees, humidity, pressure. */
    static int[] day(String id, int offset) {
        LocalDate date = LocalDate.now(ZoneOffset.UTC).plusDays(offset);
        int h = hash(id + "@" + date), climate = hash(id) % 25 - 5;
        int max = climate + h % 9, min = max - 3 - (h / 9) % 7;
        return new int[]{(h / 63) % CONDITIONS.length, max, min, (h / 700) % 30, (h / 21000) % 360,
                40 + (h / 7) % 56, 985 + (h / 11) % 45};
    }

    static int f(int c) {
        return Math.round(c * 9 / 5f + 32);
    }

    static String temp(int c) {
        return c + "&#176;C (" + f(c) + "&#176;F)";
    }

    static String dayName(int offset) {
        return LocalDate.now(ZoneOffset.UTC).plusDays(offset).getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.UK);
    }

    static String rss(String title, String items) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>" + title
                + "</title><link>http://127.0.0.1/weather</link>" + items + "</channel></rss>\n";
    }

    static String observations(String id) {
        String[] p = placeOf(id);
        int[] d = day(id, 0);
        int now = (d[1] + d[2]) / 2;
        String wind = WINDS[(d[4] + 22) % 360 / 45];
        // The pressure tendency always reads Rising and the visibility Good, whereas the BBC
        // observations feed gave the measured values.
        return rss("BBC Weather - Observations for  " + xml(p[0] + ", " + p[2]),
                "<item><title>" + dayName(0) + " - " + LocalTime.now(ZoneOffset.UTC).getHour() + ":00 GMT: "
                        + CONDITIONS[d[0]][0] + ", " + temp(now) + "</title><link>http://127.0.0.1/weather/" + id + "</link>"
                        + "<description>Temperature: " + temp(now) + ", Wind Direction: " + wind + ", Wind Speed: " + d[3]
                        + "mph, Humidity: " + d[5] + "%, Pressure: " + d[6] + "mb, Rising, Visibility: Good</description></item>");
    }

    static String forecast(String id) {
        String[] p = placeOf(id);
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            int[] d = day(id, i);
            String temps = "Maximum Temperature: " + temp(d[1]) + ", Minimum Temperature: " + temp(d[2]);
            // Sunrise, sunset, pollution and visibility are the same fixed text for every place
            // and day, whereas the BBC forecast gave each place's own.
            items.append("<item><title>").append(dayName(i)).append(": ").append(CONDITIONS[d[0]][0])
                    .append(", Minimum Temperature: ").append(temp(d[2])).append(" Maximum Temperature: ").append(temp(d[1]))
                    .append("</title><link>http://127.0.0.1/weather/").append(id).append("</link><description>").append(temps)
                    .append(", Wind Direction: ").append(WINDS[(d[4] + 22) % 360 / 45]).append(", Wind Speed: ").append(d[3])
                    .append("mph, Visibility: Good, Pressure: ").append(d[6]).append("mb, Humidity: ").append(d[5])
                    .append("%, UV Risk: ").append(d[0] % 5).append(", Pollution: Low, Sunrise: 06:30 GMT, Sunset: 19:45 GMT")
                    .append("</description></item>");
        }
        return rss("BBC Weather - Forecast for  " + xml(p[0] + ", " + p[2]), items.toString());
    }

    static String yql(String q, String unit) {
        // Only 7-digit woeids match here, though Yahoo's woeids also came in other lengths, so a
        // query with a shorter one falls through to the place patterns below.
        Matcher m = Pattern.compile("weather\\.forecast .*woeid=(\\d{7})\\)").matcher(q);
        if (m.find())
            return weather(m.group(1), unit.equals("f") || q.contains("u=\"f\""));
        m = Pattern.compile("geo\\.places where text=\"\\((.*),(.*)\\)\"").matcher(q);
        if (m.find()) {
            String[][] places = around(m.group(1), m.group(2));
            if (places.length == 0) return "{\"query\":{\"count\":0,\"results\":null}}";
            String[] p = places[0];
            return "{\"query\":{\"count\":1,\"results\":{\"place\":{\"name\":\"" + esc(p[0]) + "\",\"woeid\":\"" + p[3]
                    + "\",\"placeTypeName\":{\"code\":\"7\",\"content\":\"Town\"},"
                    + "\"locality1\":" + level(p[0], "Town", p[3]) + ",\"admin2\":" + level(p[1], "County", place(p[1], "", p[2]))
                    + ",\"country\":" + level(p[2], "Country", place(p[2], "", "")) + "}}}}";
        }
        m = Pattern.compile("geo\\.places where text=\"(.*)\"").matcher(q);
        if (!m.find()) return null;
        StringBuilder sb = new StringBuilder();
        for (String[] p : named(m.group(1)))
            sb.append(sb.length() > 0 ? "," : "").append("{\"name\":\"").append(esc(p[0])).append("\",\"woeid\":\"").append(p[3])
                    .append("\",\"placeTypeName\":{\"code\":\"7\",\"content\":\"Town\"},\"admin1\":")
                    .append(level(p[1], "County", place(p[1], "", p[2]))).append(",\"country\":")
                    .append(level(p[2], "Country", place(p[2], "", ""))).append("}");
        return "{\"query\":{\"count\":" + named(m.group(1)).length + ",\"results\":{\"place\":[" + sb + "]}}}";
    }

    static String level(String content, String type, String woeid) {
        return "{\"content\":\"" + esc(content) + "\",\"type\":\"" + type + "\",\"woeid\":\"" + woeid + "\"}";
    }

    static String weather(String woeid, boolean fahrenheit) {
        String[] p = placeOf(woeid);
        int[] d = day(woeid, 0);
        int now = (d[1] + d[2]) / 2;
        StringBuilder forecast = new StringBuilder();
        // Forecast entries carry no date field, which YQL's forecast entries had next to the day
        // name.
        for (int i = 0; i < 5; i++) {
            int[] f = day(woeid, i);
            forecast.append(i > 0 ? "," : "").append("{\"code\":\"").append(CONDITIONS[f[0]][2]).append("\",\"day\":\"")
                    .append(dayName(i).substring(0, 3)).append("\",\"high\":\"").append(fahrenheit ? f(f[1]) : f[1])
                    .append("\",\"low\":\"").append(fahrenheit ? f(f[2]) : f[2]).append("\",\"text\":\"")
                    .append(CONDITIONS[f[0]][1]).append("\"}");
        }
        // The channel holds only these fields; YQL's weather channel also carried astronomy, wind
        // chill, visibility, pressure trend and the place's coordinates.
        return "{\"query\":{\"count\":1,\"results\":{\"channel\":{\"units\":{\"distance\":\"" + (fahrenheit ? "mi" : "km")
                + "\",\"pressure\":\"mb\",\"speed\":\"" + (fahrenheit ? "mph" : "km/h") + "\",\"temperature\":\""
                + (fahrenheit ? "F" : "C") + "\"},\"location\":{\"city\":\"" + esc(p[0]) + "\",\"region\":\"" + esc(p[1])
                + "\",\"country\":\"" + esc(p[2]) + "\"},\"wind\":{\"direction\":\"" + d[4] + "\",\"speed\":\""
                + (fahrenheit ? d[3] : Math.round(d[3] * 1.609f)) + "\"},\"atmosphere\":{\"humidity\":\"" + d[5]
                + "\",\"pressure\":\"" + d[6] + "\"},\"item\":{\"condition\":{\"code\":\"" + CONDITIONS[d[0]][2]
                + "\",\"temp\":\"" + (fahrenheit ? f(now) : now) + "\",\"text\":\"" + CONDITIONS[d[0]][1]
                + "\"},\"forecast\":[" + forecast + "]}}}}}";
    }
}
