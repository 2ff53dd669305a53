// Stand-in for netscape.javascript.JSException of the browser's LiveConnect
// bridge (Java Plug-in): what JSObject throws when the page gives no JavaScript.
package netscape.javascript;

public class JSException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public JSException(String message) {
		super(message);
	}
}
