// Stand-in for netscape.javascript.JSObject, the browser's LiveConnect bridge
// (Java Plug-in). It gives the applet the window of the page at its document
// base: window.document, document.location.href/pathname, document.body.style,
// document.cookie (a cookie jar per page folder, by host and path as a browser
// keys them, not port; a reload keeps the cookies, and those with an expiry date
// are kept in a file, "cookies.txt" in the working folder or the system property
// standin.cookies, so that they outlive the run) and window.eval, which prints
// the script. Only the members JavaScriptManager uses are here.
package netscape.javascript;

import java.applet.Applet;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

@SuppressWarnings("removal")
public class JSObject {

	// cookie jars by page folder ("host/folder/"), never emptied; read from the file when first needed
	private static final Map<String, Map<String, Cookie>> cookieJars =
		new HashMap<String, Map<String, Cookie>>();
	private static final File cookieFile = new File(System.getProperty("standin.cookies", "cookies.txt"));
	private static boolean cookieFileRead = false;

	private final Map<String, Object> members = new HashMap<String, Object>();
	// only the document has one
	private final Map<String, Cookie> cookieJar;

	private JSObject(Map<String, Cookie> cookieJar) {
		this.cookieJar = cookieJar;
	}

	/**
	 * The window of the page at the applet's document base.
	 * @throws JSException when the document base is not an http(s) page
	 * (as with JavaScript off).
	 */
	public static JSObject getWindow(Applet applet) throws JSException {
		URL page = applet.getDocumentBase();
		if (page == null) {
			throw new JSException("The applet has no page.");
		}
		String protocol = page.getProtocol().toLowerCase(Locale.US);
		if (!protocol.equals("http") && !protocol.equals("https")) {
			throw new JSException("No JavaScript for the page " + page);
		}

		String origin = protocol + "://" + page.getHost().toLowerCase(Locale.US)
			+ (page.getPort() == -1 ? "" : ":" + page.getPort());
		String pathname = page.getPath();
		if (pathname.length() == 0) {
			pathname = "/";
		}
		String href = origin + pathname
			+ (page.getQuery() == null ? "" : "?" + page.getQuery())
			+ (page.getRef() == null ? "" : "#" + page.getRef());
		String folder = page.getHost().toLowerCase(Locale.US) + pathname.substring(0, pathname.lastIndexOf('/') + 1);

		Map<String, Cookie> jar;
		synchronized (cookieJars) {
			if (!cookieFileRead) {
				cookieFileRead = true;
				readCookieFile();
			}
			jar = jar(folder);
		}

		JSObject location = new JSObject(null);
		location.setMember("href", href);
		location.setMember("pathname", pathname);

		JSObject body = new JSObject(null);
		body.setMember("style", new JSObject(null));

		JSObject document = new JSObject(jar);
		document.setMember("location", location);
		document.setMember("body", body);

		JSObject window = new JSObject(null);
		window.setMember("document", document);
		return window;
	}

	public Object getMember(String name) throws JSException {
		if (cookieJar != null && name.equals("cookie")) {
			return readCookies();
		}
		synchronized (members) {
			return members.get(name);
		}
	}

	public void setMember(String name, Object value) throws JSException {
		if (cookieJar != null && name.equals("cookie")) {
			writeCookie(String.valueOf(value));
			return;
		}
		synchronized (members) {
			members.put(name, value);
		}
	}

	/**
	 * There is no script engine: the script is written to standard output.
	 */
	public Object eval(String script) throws JSException {
		System.out.println("JavaScript: " + script);
		return null;
	}

	// "name=value; name2=value2", leaving out (and dropping) the expired ones
	private String readCookies() {
		StringBuffer sb = new StringBuffer();
		Date now = new Date();
		synchronized (cookieJars) {
			Iterator<Map.Entry<String, Cookie>> it = cookieJar.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Cookie> entry = it.next();
				Cookie cookie = entry.getValue();
				if (cookie.expires != null && !cookie.expires.after(now)) {
					it.remove();
					continue;
				}
				if (sb.length() > 0) {
					sb.append("; ");
				}
				sb.append(entry.getKey()).append('=').append(cookie.value);
			}
		}
		return sb.toString();
	}

	// "name=value[; expires=date][; other=attribute]": sets or replaces the one
	// cookie; an expiry date already past removes it
	private void writeCookie(String cookieString) {
		int semiColon = cookieString.indexOf(';');
		String pair = semiColon < 0 ? cookieString : cookieString.substring(0, semiColon);
		int equals = pair.indexOf('=');
		if (equals < 0) {
			return; // no name=value: a browser ignores it
		}
		String name = pair.substring(0, equals).trim();
		String value = pair.substring(equals + 1).trim();
		if (name.length() == 0) {
			return;
		}

		// Only expires is read; a browser also applies path, domain and max-age, which this stub
		// ignores, keeping the jar by the page's folder instead.
		Date expires = null;
		if (semiColon >= 0) {
			StringTokenizer st = new StringTokenizer(cookieString.substring(semiColon + 1), ";");
			while (st.hasMoreTokens()) {
				String attribute = st.nextToken().trim();
				if (attribute.toLowerCase(Locale.US).startsWith("expires=")) {
					expires = parseExpires(attribute.substring("expires=".length()).trim());
				}
			}
		}

		synchronized (cookieJars) {
			if (expires != null && !expires.after(new Date())) {
				cookieJar.remove(name);
			} else {
				Cookie cookie = cookieJar.get(name);
				if (cookie == null) {
					cookieJar.put(name, new Cookie(value, expires));
				} else {
					// replaced in place: the cookie keeps its place in the order
					cookie.value = value;
					cookie.expires = expires;
				}
			}
			writeCookieFile();
		}
	}

	private static Map<String, Cookie> jar(String folder) {
		Map<String, Cookie> jar = cookieJars.get(folder);
		if (jar == null) {
			jar = new LinkedHashMap<String, Cookie>();
			cookieJars.put(folder, jar);
		}
		return jar;
	}

	// a line a cookie that has an expiry date: "folder<TAB>name<TAB>expiry in ms<TAB>value"
	private static void readCookieFile() {
		try {
			for (String line : Files.readAllLines(cookieFile.toPath(), StandardCharsets.UTF_8)) {
				String[] fields = line.split("\t", 4);
				Date expires = fields.length == 4 ? new Date(Long.parseLong(fields[2])) : null;
				if (expires != null && expires.after(new Date())) {
					jar(fields[0]).put(fields[1], new Cookie(fields[3], expires));
				}
			}
		} catch (IOException e) {
			// no file yet: no cookies
		}
	}

	private static void writeCookieFile() {
		try (PrintWriter out = new PrintWriter(cookieFile, "UTF-8")) {
			for (Map.Entry<String, Map<String, Cookie>> jar : cookieJars.entrySet()) {
				for (Map.Entry<String, Cookie> cookie : jar.getValue().entrySet()) {
					if (cookie.getValue().expires != null) {
						out.print(jar.getKey() + "\t" + cookie.getKey() + "\t" + cookie.getValue().expires.getTime()
							+ "\t" + cookie.getValue().value + "\n");
					}
				}
			}
		} catch (IOException e) {
			System.out.println("Cookies not kept: " + e);
		}
	}

	// the date form JavaScriptManager writes, e.g. "Thu, 10-Dec-2026 21:05:07 GMT";
	// a date that can't be read is ignored (the cookie lasts for the session)
	private static Date parseExpires(String date) {
		DateFormat format = new SimpleDateFormat("E, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			return format.parse(date);
		} catch (ParseException e) {
			return null;
		}
	}

	private static class Cookie {
		String value;
		Date expires; // null: lasts for the session (here, the JVM)

		Cookie(String value, Date expires) {
			this.value = value;
			this.expires = expires;
		}
	}
}
