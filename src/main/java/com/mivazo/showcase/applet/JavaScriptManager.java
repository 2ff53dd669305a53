package com.mivazo.showcase.applet;

import com.mivazo.showcase.applet.utils.Constants;
import com.mivazo.showcase.applet.utils.DateUtil;
import com.mivazo.showcase.applet.utils.ExceptionUtil;
import com.mivazo.showcase.applet.utils.ShowcaseUtil;
import com.mivazo.showcase.applet.utils.wigets.SerializedRunnableQueue;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.swing.JApplet;

import netscape.javascript.JSObject;

/**
 * Static bridge to the hosting page through JSObject: cookies, page cursor, scripts and popups.
 * Call init first; most methods throw while JavaScript is not working.
 */
public class JavaScriptManager {
	private static JApplet applet;
	private static JSObject document;
	private static JSObject window;
	private static JSObject style;

	private static boolean javaScriptWorking = false;
	
	// Target length of one encoded cookie slice. Encoding inflates the content,
	// so the unencoded slice is sized to produce roughly this many characters.
	private static final int COOKIE_SIZE_IN_BYTES = 3999;
	// We will keep track of how the encoding inflates the size of the information.
	private static float inflationRatio = 1.3f;
	/**
	 * Number of samples in the running mean held by inflationRatio.
	 */
	private static int numInflations = 0;
	// Format for cookie expiration:
	private static final DateFormat expiresFormat =
		new SimpleDateFormat("E, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US);	

	// This Queue allows multiple threads to set cookies in FIFO order which is essential
	// for the order of the cookie sections.
	private static SerializedRunnableQueue cookieQueue;
	
	private JavaScriptManager() {
	}

	private static void notWorkingExceptionTest() throws Exception {
		if (!isJavaScriptWorking()) {
			throw new Exception("JavaScript is not working.");
		}
	}

	private static void testCookie() throws Exception {
		Exception e = new Exception(
				"Cookies are not available.  You may need to close all browser instances to regain functionality.");
		// Writes slice 0 of key "test" directly, then reads it back through the normal slice
		// reader.
		String cookieString = "sc_test_0=test;";
		document.setMember("cookie", cookieString);
		String cookie = getReformedUnencodedCookie("test");
		if (cookie != null && "test".equals(cookie)) {
			// want to clean up after our test
			deleteCookie("test");
		} else {
			System.out.println(cookie);
			throw e;
		}
	}

	/**
	 * Init.
	 * @param applet
	 * @throws Exception This exception is thrown if JavaScript is not
	 * available.  The applet can continue without it but it may not work
	 * properly.
	 */
	public static void init(JApplet applet) throws Exception {
		// Set true first so the calls inside testCookie pass notWorkingExceptionTest; any failure
		// resets it to false.
		javaScriptWorking = true;
		JavaScriptManager.applet = applet;
		cookieQueue = new SerializedRunnableQueue();
		// Dates are formatted in GMT to match the literal GMT suffix in the pattern.
		expiresFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		try {
			window = JSObject.getWindow(JavaScriptManager.applet);
			document = (JSObject)window.getMember("document");
			
			JSObject location = (JSObject)document.getMember("location");
			String baseUrl = (String)location.getMember("href");
			String pathname = (String)location.getMember("pathname");
			// Keeps the directory part of the path, e.g. "/a/b/page.html" becomes "/a/b/"; the
			// href is then cut right after that directory, dropping file name, query and fragment.
			pathname = pathname.substring(0, pathname.lastIndexOf('/') + 1);
			baseUrl = baseUrl.substring(
					0, baseUrl.lastIndexOf(pathname) + pathname.length());
			Constants.BASE_URL = baseUrl;

			JSObject body = (JSObject)document.getMember("body");
			style = (JSObject)body.getMember("style");
			
			testCookie();
		} catch (Exception e) {
			javaScriptWorking = false;
			throw new Exception(
				"JavaScript is not available.  The applet may not function properly.",
				e);
		}
	}

	/**
	 * Unlike most methods here, this silently does nothing when JavaScript is unavailable.
	 */
	public static void setJavaScriptCursorToWait(boolean b) {
		if (!isJavaScriptWorking()) {
			return;
		}
		if (style != null) {
			if (b) style.setMember("cursor", "wait");
			else style.setMember("cursor", "default");
		}
	}
	
	/**
	 * Queues the full encoded cookie string to be written to document.cookie.
	 * @param fullEncodedCookieLessThan4KB
	 * @throws Exception
	 */
	public static void setCookie(final String fullEncodedCookieLessThan4KB) throws Exception {
		notWorkingExceptionTest();
		Runnable r = new Runnable() {
			public void run() {
				document.setMember("cookie", fullEncodedCookieLessThan4KB);
			}			
		};
		// Writes are queued rather than applied directly so slices reach document.cookie in the
		// order they were produced.
		cookieQueue.add(r);
	}

	private static void calcAndPrintInflationRatio(float newRatio) {
		// Running mean; the starting 1.3 has weight zero, so the first sample replaces it, e.g.
		// (1.3 * 0 + 1.5) / 1 = 1.5.
		inflationRatio =
			((inflationRatio * numInflations) + newRatio)
				/ (numInflations + 1);
		numInflations++;
		System.out.println("inflatio ratio:" + inflationRatio);
	}

	private static void calcAndPrintInflationRatio(int un, int en) {
		calcAndPrintInflationRatio((float)en / (float)un);
	}

	/**
	 * Searches for the slice of unencoded data whose encoded form fits in one cookie.
	 * @param currentUnencodedContent The StringBuffer of unencoded data.  This
	 * StringBuffer be will have data deleted from it corresponding to the returned
	 * String before this method returns.
	 */
	private static String searchForCookieSizeReturningEncodedString(
			StringBuffer currentUnencodedContent) {
		// Start from the measured ratio, e.g. 3999 / 1.3 gives about 3076 unencoded characters,
		// capped at what remains.
		int estimatedSize =
			Math.min(
				currentUnencodedContent.length(),
				(int)(COOKIE_SIZE_IN_BYTES / inflationRatio));
		String localUnencodedString =
			currentUnencodedContent.substring(0, estimatedSize);
		String localEncodedString = encodeForCookie(localUnencodedString);
		calcAndPrintInflationRatio(
			localUnencodedString.length(),
			localEncodedString.length());
		int difference = (COOKIE_SIZE_IN_BYTES - localEncodedString.length());
		// Steps one character at a time until the encoded slice is 3996 to 3999 long. A character
		// encodes to at most three, so one step cannot jump over this four-wide window.
		while (difference > 3 || difference < 0) {
			if (difference > 0) {
				estimatedSize++;
			} else {
				estimatedSize--;
			}
			localUnencodedString =
				currentUnencodedContent.substring(0, estimatedSize);
			localEncodedString = encodeForCookie(localUnencodedString);
			calcAndPrintInflationRatio(
				localUnencodedString.length(),
				localEncodedString.length());
			difference = (COOKIE_SIZE_IN_BYTES - localEncodedString.length());
		}
		// Removes exactly the prefix that was encoded, leaving only what still needs storing.
		currentUnencodedContent.delete(0, estimatedSize);
		return localEncodedString;
	}
	
	/**
	 * Like setCookie except asynchronous.
	 * @param key cookie key.
	 * @param contentLessThan80KB The content.  The length of this String should be less than
	 * 81920.
	 * @param expirationDate If this is null the cookie won't expire, otherwise
	 * make sure that the expirationDate is the date & time at which you want
	 * the cookie to expire.
	 * @throws Exception
	 */
	public static void setCookieInThread(
			final String key, final String contentLessThan80KB,
			final Date expirationDate)
			throws Exception {
		notWorkingExceptionTest();

		Runnable r = new Runnable() {
			public void run() {
				try {
					setCookie(key, contentLessThan80KB, expirationDate);
				} catch (Exception e) {
					ExceptionUtil.logException(e);
				}
			}
		};
		// Runs on a minimum priority thread; failures are only logged, never reported to the
		// caller.
		ShowcaseUtil.startNewMinPriorityThread(r);
	}

	/**
	 * setCookie.
	 * @param key cookie key.
	 * @param contentLessThan80KB The content.  The length of this String should be less than
	 * 81920.
	 * @param expirationDate If this is null the cookie won't expire, otherwise
	 * make sure that the expirationDate is the date & time at which you want
	 * the cookie to expire.
	 */
	private static synchronized void setCookie(String key, String contentLessThan80KB,
			Date expirationDate) throws Exception {
		notWorkingExceptionTest();

		final Date alreadyExpiredDate =
			DateUtil.createRecentlyExpiredDate();
		StringBuffer unencodedContent = new StringBuffer(contentLessThan80KB);

		// Create as many cookies as necessary
		int ii;
		// At most 20 slices, named sc_<key>_0 through sc_<key>_19.
		for (ii = 0; ii < 20 && unencodedContent.length() > 0; ii++) {
			String curEncodedSlice;
			// Content under the limit can still grow past it once encoded, hence the second check.
			if (unencodedContent.length() > COOKIE_SIZE_IN_BYTES) {
				curEncodedSlice =
					JavaScriptManager.searchForCookieSizeReturningEncodedString(
						unencodedContent);
			} else {
				String localUnencodedString = unencodedContent.toString();
				String localEncodedString = encodeForCookie(localUnencodedString);
				if (localEncodedString.length() > COOKIE_SIZE_IN_BYTES) {
					curEncodedSlice =
						JavaScriptManager.searchForCookieSizeReturningEncodedString(
							unencodedContent);
				} else {
					curEncodedSlice = localEncodedString;
					unencodedContent.delete(0, unencodedContent.length());
				}
			}
			String newCookieString = "sc_" + key + "_" + ii + "=" + curEncodedSlice + ";";
			if (expirationDate != null) newCookieString += " expires=" + expiresFormat.format(expirationDate) + ";";
			setCookie(newCookieString);
		}
		// Expire the remaining unused slices
		for (; ii < 20; ii++) {
			setCookie("sc_" + key + "_" + ii + "=; expires="
				+ expiresFormat.format(alreadyExpiredDate) + ";");
		}
		// Thrown only after all 20 slices are queued, so the stored value is then truncated.
		if (unencodedContent.length() != 0) {
			throw new Exception("information too large for cookie");
		}
	}

	/**
	 * Deletes a cookie.
	 * @param key The key of the cookie to be deleted.
	 * @throws Exception
	 */
	public static synchronized void deleteCookie(String key) throws Exception {
		notWorkingExceptionTest();
		final Date alreadyExpiredDate =
			DateUtil.createRecentlyExpiredDate();
		// Expires every possible slice of the key.
		for (int ii = 0; ii < 20; ii++) {
			setCookie(
				"sc_" + key + "_" + ii
					+ "=; expires="
					+ expiresFormat.format(alreadyExpiredDate) + ";");
		}
	}

	public static String getAllCookies() throws Exception {
		notWorkingExceptionTest();
		return (String)document.getMember("cookie");
	}

	/**
	 * @return A set of Strings which represent the cookie keys that we have 
	 * already set.  These keys have stripped the sc_ prefix and the index suffix
	 * such that they represent the keys that were originally input in with a call
	 * to setCookie or setCookieInThread.
	 * @throws Exception
	 */
	public static Set<String> getCookieKeys() throws Exception {
		String cookieString = getAllCookies();
		StringTokenizer semiColonSt = new StringTokenizer(cookieString, ";");
		Set<String> nameSet = new HashSet<String>();
		while (semiColonSt.hasMoreTokens()) {
			String semiColonCookieString = semiColonSt.nextToken().trim();
			int prefixLength = "sc_".length();
			int equalsIndex = semiColonCookieString.indexOf("=");
			// the underscore before the index suffix
			int underscore = equalsIndex < 0 ? -1
				: semiColonCookieString.substring(0, equalsIndex).lastIndexOf('_');
			// only our own cookies carry the prefix
			if (semiColonCookieString.startsWith("sc_") && underscore >= prefixLength) {
				// Keys may contain underscores; only the last one before '=' marks the index, so
				// "sc_my_key_3=v" adds "my_key".
				nameSet.add(
					semiColonCookieString.substring(prefixLength, underscore));
			}
		}
		return nameSet;
	}

	private static String getEncodedCookieValueForSearchKey(
			String searchKeyWOutEquals, String cookieString) {
		String returnString = null;
		String searchString = searchKeyWOutEquals + "=";
		int searchStringIndex = cookieString.indexOf(searchString);
		if (searchStringIndex >= 0) {
			int endOfSearchStringIndex = searchStringIndex + searchString.length();
			// The last cookie in the string has no trailing ';', so its value runs to the end.
			int endIndex = cookieString.indexOf(';', endOfSearchStringIndex);
			if (endIndex == -1) {
				endIndex = cookieString.length();
			}
			returnString = cookieString.substring(endOfSearchStringIndex, endIndex);
		}
		return returnString;
	}

	/**
	 * Returns the content associated with the key key.  If the key cannot be found,
	 * the empty String (this will never return a null so you can call length() on the
	 * returned String) is returned.
	 * @param key The key for the information that you want.
	 * @return The content, unencoded (this has been decoded since before it was
	 * inserted into the cookie.
	 * @throws Exception
	 */
	public static String getReformedUnencodedCookie(String key)
			throws Exception {
		notWorkingExceptionTest();
		StringBuffer sb = new StringBuffer();
		String cookieString = JavaScriptManager.getAllCookies();
		String searchString = "sc_" + key + "_" + 0;
		String curDocumentString =
			JavaScriptManager.getEncodedCookieValueForSearchKey(
				searchString,
				cookieString);
		int ii = 1;
		// Slices must be contiguous from 0; reading stops at the first missing, empty or
		// "undefined" one, and an absent key yields an empty result.
		while (ii < 20
			&& curDocumentString != null
			&& curDocumentString.length() > 0
			&& !curDocumentString.equals("undefined")) {
			sb.append(curDocumentString);
			searchString = "sc_" + key + "_" + ii;
			curDocumentString =
				JavaScriptManager.getEncodedCookieValueForSearchKey(
					searchString,
					cookieString);
			ii++;
		}
		// Each slice was encoded whole, so decoding the joined string equals decoding the slices
		// one by one.
		return decodeForCookie(sb.toString());
	}

	/**
	 * @return Is JavaScript working.
	 */
	public static boolean isJavaScriptWorking() {
		return javaScriptWorking;
	}

	public static void execute(String javaScriptCode) throws Exception {
		notWorkingExceptionTest();
		window.eval(javaScriptCode);
	}

	/**
	 * Popup a window to the suffix specified by the urlSuffix
	 */
	public static void popup(String urlSuffix) throws Exception {
		// Defaults to 400 by 550 with scrollbars on and every other window feature off.
		popup(urlSuffix, 400, 550, 0, 1, 0, 0, 0, 0);
	}

	/**
	 * Popup a window to the suffix specified by the urlSuffix
	 */
	public static void popup(
		String urlSuffix,
		int width,
		int height,
		int toolbar,
		int scrollbars,
		int location,
		int statusbar,
		int menubar,
		int resizable) throws Exception {
		notWorkingExceptionTest();
		String url = Constants.BASE_URL + urlSuffix;
		StringBuffer sb = new StringBuffer();
		sb.append("javascript:eval(\"window.open('");
		sb.append(url);
		sb.append("', 'showcase', 'toolbar=");
		sb.append(Integer.toString(toolbar));
		sb.append(",scrollbars=");
		sb.append(Integer.toString(scrollbars));
		sb.append(",location=");
		sb.append(Integer.toString(location));
		sb.append(",statusbar=");
		sb.append(Integer.toString(statusbar));
		sb.append(",menubar=");
		sb.append(Integer.toString(menubar));
		sb.append(",resizable=");
		sb.append(Integer.toString(resizable));
		sb.append(",width=");
		sb.append(width);
		sb.append(",height=");
		sb.append(height);
		// center window
		sb.append(",left=' + ((screen.width/2) - " + (width / 2) + ") + '");
		sb.append(",top=' + ((screen.height/2) - " + (height / 2) + ") + '");
		sb.append("');\");");

		execute(sb.toString());
	}

	/**
	 * Inverse of encodeForCookie(String encodeMe)
	 * @param decodeMe The String to be decoded.
	 */
	public static String decodeForCookie(String decodeMe) {
		// Pairs mirror encodeForCookie in reverse intent; applied in sequence, "+" turns into a
		// space before "%2B" turns into "+", and "%25" is last so a restored '%' is never read as
		// a new escape.
		String[][] badToGood =
			{
				{ "%3B", ";" }, { "%2C", "," }, {
					"+",
					" " }, {
					"%2B",
					"+" }, {
					"%09",
					"\t" }, {
					"%0A",
					"\n" }, {
					"%25",
					"%" }
		};
		return ShowcaseUtil.mutateString(decodeMe, badToGood);
	}

	/**
	 * Get rid of bad characters from the String encodeMe so that the String
	 * can be stored in a cookie.
	 */
	public static String encodeForCookie(String encodeMe) {
		// '%' is escaped first so the escapes added later are not escaped again, and '+' before
		// spaces become '+'. Carriage returns are dropped and do not survive a round trip.
		String[][] badToGood =
			{
				{ "%", "%25" }, { ";", "%3B" }, { ",", "%2C" }, {
					"+",
					"%2B" }, {
					" ",
					"+" }, {
					"\t",
					"%09" }, {
					"\n",
					"%0A" }, {
					"\r",
					""}
		};
		return ShowcaseUtil.mutateString(encodeMe, badToGood);
	}

}
