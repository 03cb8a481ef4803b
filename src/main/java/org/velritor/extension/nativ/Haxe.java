package org.velritor.extension.nativ;

import org.velritor.extension.Extension;
import org.velritor.lime.HaxeObject;

/**
 * Native's calls to Haxe, posted on the callback handler like the other extensions' callHaxe.
 */
public class Haxe {

	/**
	 * Every call goes to this one object; it must be set before a call is posted.
	 */
	public static HaxeObject callback;

	public static void call1(final String name, final Object p1) {
		call(name, new Object[]{ p1 });
	}

	public static void call2(final String name, final Object p1, final Object p2) {
		call(name, new Object[]{ p1, p2 });
	}

	/**
	 * callback must be non-null when the runnable runs, or the call throws on the handler's
	 * thread.
	 */
	private static void call(final String name, final Object[] params) {
		// callback is read when the call runs, not when it is posted.
		Extension.callbackHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.call(name, params);
			}
		});
	}
}
