/*
 * Gives every test class Robolectric's sandbox, but leaves two package prefixes to the ordinary
 * test class loader instead of the sandbox's instrumenting one.
 */
package com.gallerex.android;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner for every test class: org.apache.http comes from HttpClient 4.5, not from the
 * few old copies in android-all, and the stub server runs outside the sandbox.
 */
public class InviTestRunner extends RobolectricTestRunner {
	public InviTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Starts from the default configuration for the method and only adds the two exclusions.
		// Classes under these prefixes are not acquired by the sandbox loader, so they come from
		// the parent loader and are shared with code outside the sandbox.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.doNotAcquirePackage("stubserver.")
				.build();
	}
}
