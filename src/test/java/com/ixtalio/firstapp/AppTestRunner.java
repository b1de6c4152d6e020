package com.ixtalio.firstapp;

import org.junit.runner.notification.RunNotifier;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import standin.BackendServer;

/**
 * Runs the tests with the backend stand-in started once and reset to its seed before each test. Apache HttpClient (MultipartRequest) and
 * the stand-ins are taken from the class path, not from android-all's old copies, and shared
 * with this runner.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        BackendServer.startOnce();
    }

    @Override
    protected void runChild(FrameworkMethod method, RunNotifier notifier) {
        BackendServer.reset();
        super.runChild(method, notifier);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquireClass("org.apache.http.impl.client.DefaultHttpClient")
                .doNotAcquirePackage("standin.")
                .doNotAcquirePackage("fi.iki.elonen.")
                .build();
    }
}
