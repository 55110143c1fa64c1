import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the Sunclock web service, which can't be had: serves the city search (gc.php) from the
 * table in stubs/cities.txt and the update check (upd.php) against the newest version it is set to.<br>
 * Run: java [-Dnewest=1.1] [-Dnotes="..."] [-Durl=...] stubs/SunclockService.java [port]
 */
public class SunclockService implements HttpHandler {

	private Vector cities = new Vector(); // rows of the city table, split at '|'
	private String newest;
	private String url;
	private String notes;

	public SunclockService(String table, String newest, String url, String notes) throws IOException {
		BufferedReader in = new BufferedReader(new FileReader(table));
		String line;
		while ((line = in.readLine()) != null) {
			if (line.length() > 0 && line.charAt(0) != '#') cities.addElement(line.split("\\|"));
		}
		in.close();
		this.newest = newest;
		this.url = url;
		this.notes = notes;
	}

	/** Starts the service on localhost at the given port */
	public static HttpServer start(int port, String table, String newest, String url, String notes) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", new SunclockService(table, newest, url, notes));
		server.start();
		return server;
	}

	public void handle(HttpExchange ex) throws IOException {
		Hashtable q = new Hashtable();
		String raw = ex.getRequestURI().getRawQuery();
		String[] pairs = raw == null ? new String[0] : raw.split("&");
		for (int i = 0; i < pairs.length; i++) {
			int eq = pairs[i].indexOf('=');
			if (eq > 0) q.put(pairs[i].substring(0, eq), URLDecoder.decode(pairs[i].substring(eq + 1), "ISO-8859-1"));
		}
		String path = ex.getRequestURI().getPath();
		String answer;
		if (path.endsWith("/gc.php") && q.get("c") != null) answer = search((String) q.get("c"));
		else if (path.endsWith("/upd.php") && q.get("v") != null) answer = update((String) q.get("v"));
		else answer = null;
		byte[] body = (answer == null ? "not found" : answer).getBytes("ISO-8859-1");
		ex.sendResponseHeaders(answer == null ? 404 : 200, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	// gc.php: "<count> <server time hhmm>\n" then a line in City's 'C' form for each city whose name starts with the query
	String search(String name) {
		StringBuffer lines = new StringBuffer();
		int count = 0;
		for (int i = 0; i < cities.size(); i++) {
			String[] c = (String[]) cities.elementAt(i);
			if (!c[0].toLowerCase().startsWith(name.toLowerCase())) continue;
			lines.append('C')
				.append(Math.round(Double.parseDouble(c[3]) * 100) + 2500)
				.append(Math.round(Double.parseDouble(c[4]) * 10) + 1900)
				.append(Math.round(Double.parseDouble(c[5]) * 10) + 2800)
				.append(c[0]).append(':').append(c[1]).append(c[2]).append(':')
				.append(c[6]).append(':').append(c[7]).append('\n');
			count++;
		}
		Calendar now = Calendar.getInstance();
		return count + " " + (now.get(Calendar.HOUR_OF_DAY) * 100 + now.get(Calendar.MINUTE)) + "\n" + lines;
	}

	// upd.php: "<newest>*<update url>\n<release notes>" for an older version, else "ok"
	String update(String version) {
		String[] have = version.substring(version.startsWith("v") ? 1 : 0).split("\\.");
		String[] want = newest.split("\\.");
		for (int i = 0; i < Math.max(have.length, want.length); i++) {
			int h = i < have.length ? Integer.parseInt(have[i]) : 0;
			int w = i < want.length ? Integer.parseInt(want[i]) : 0;
			if (h != w) return h < w ? newest + "*" + url + "\n" + notes : "ok";
		}
		return "ok";
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
		start(port, "stubs/cities.txt", System.getProperty("newest", "1.0"),
			System.getProperty("url", "http://localhost:" + port + "/sunclock.jar"),
			System.getProperty("notes", "Bug fixes."));
		System.out.println("Sunclock web service stand-in on http://localhost:" + port + "/");
	}
}
