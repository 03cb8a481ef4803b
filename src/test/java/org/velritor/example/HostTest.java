package org.velritor.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.velritor.lime.HaxeObject;

/**
 * Starts the example host for each test; haxe records each call it receives as "name[args]".
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {

	protected final List<String> calls = new ArrayList<>();
	/**
	 * Returns null for every call; the tests read only the recorded names and arguments.
	 */
	protected final HaxeObject haxe = new HaxeObject() {
		@Override
		public Object call(String name, Object[] args) {
			calls.add(name + Arrays.toString(args));
			return null;
		}
	};
	protected ActivityController<HostActivity> host;
	protected HostActivity activity;

	@Before
	public void startHost() {
		// setup runs through resume, so the Extension statics are set before each test.
		host = Robolectric.buildActivity(HostActivity.class).setup();
		activity = host.get();
	}

	/** Runs what waits on the main looper, then returns and forgets the calls received. */
	protected List<String> received() {
		shadowOf(Looper.getMainLooper()).idle();
		// Copied before clearing, so the returned list keeps its entries.
		List<String> received = new ArrayList<>(calls);
		calls.clear();
		return received;
	}
}
