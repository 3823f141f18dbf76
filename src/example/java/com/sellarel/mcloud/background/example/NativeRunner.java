/*
 * Extends Robolectric's test runner so that each test's sandbox class loader leaves
 * HrmeasureAudioDataProcessor uninstrumented, letting its System.loadLibrary really run and its
 * native method link.
 */
package com.sellarel.mcloud.background.example;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, with the class that loads the JNI library fetalHeart left uninstrumented:
 * Robolectric turns System.loadLibrary into a no-op in the classes it instruments, so the native
 * method would not link. The library binds to the sandbox class loader, once per JVM.
 */
public class NativeRunner extends RobolectricTestRunner {

	/**
	 * JUnit builds a runner named in RunWith through this one-argument constructor.
	 */
	public NativeRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Starts from the configuration Robolectric would use for this method and adds the single
		// exclusion.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotInstrumentClass("com.sellarel.mcloud.background.fetalheart.HrmeasureAudioDataProcessor")
				.build();
	}
}
