package org.velritor.extension.iap2;

// Empty stand-in for the generated resource class.
public final class R {
	private R() {}
}
