/*
 * Robolectric runner used by the app's tests; it changes only how classes are loaded for each test
 * method.
 */
package com.Tellera.deadorlove;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/** Loads httpclient's org.apache.http classes from the class path, not from android-all. */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Classes under org.apache.http and this runner itself are left to the parent class loader
        // instead of Robolectric's instrumenting loader.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquireClass(AppTestRunner.class.getName())
                .build();
    }
}
