/*
 * Runs each test class under Robolectric after starting StandIns, and keeps the classes of
 * com.talvovel.kapps.stub out of the sandbox's instrumenting class loader.
 */
package com.talvovel.kapps;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import com.talvovel.kapps.stub.StandIns;

/**
 * Robolectric's runner, with the stand-in servers started before the application and kept outside the sandbox.
 */
public final class KappsTestRunner
    extends RobolectricTestRunner
{

  public KappsTestRunner(Class<?> testClass)
      throws Exception
  {
    super(testClass);
    // Runs once for each test class this runner is built for, before any test method or
    // application starts.
    StandIns.start();
  }

  @Override
  protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method)
  {
    // Classes not acquired by the sandbox are loaded by the parent loader, so tests see the same
    // static state that StandIns.start() set up.
    return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage(
        "com.talvovel.kapps.stub").build();
  }

}
