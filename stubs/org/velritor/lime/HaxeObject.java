package org.velritor.lime;

import java.util.Arrays;

/**
 * Stands in for the Haxe game's host: the object through which Haxe code receives callbacks.
 * This one prints each call, so a run shows what the Haxe side receives.
 */
public class HaxeObject {

	public Object call(String name, Object[] args) {
		System.out.println("Haxe <- " + name + Arrays.toString(args));
		return null;
	}
}
