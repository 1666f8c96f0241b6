package com.evvetor.monsterkingdom;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * A device runs the game in a new process each time it starts it; Robolectric keeps one sandbox (one
 * class loader, so one set of static fields) for all tests. This runner gives each test its own
 * sandbox, so no static state of the game outlives its test. The stand-in server stays outside the
 * sandboxes: one server for the whole run, as the game's server outlives the game's processes.
 */
public class GameHostRunner extends RobolectricTestRunner {
	public GameHostRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Naming the test method as a class makes each method's configuration distinct, so each
		// method gets its own sandbox. com.evvetor.standin stays outside it, so one server serves
		// the whole run.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquireClass(method.getDeclaringClass().getName() + "." + method.getName())
				.doNotAcquirePackage("com.evvetor.standin")
				.build();
	}
}
