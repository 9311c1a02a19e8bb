package com.torvibex.platform.bentley.bci;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torvibex.tool.application.ToolApplication;
import com.torvibex.tool.start.Start;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

/**
 * The code the program's start prints on this machine: no application yet, then an application
 * without a license key (the explorer's case), which stops the check before the native library.
 */
class BentleyCITest
{
  @Test
  void checkStopsWhereThisMachineHasNothingToStart()
  {
    assertEquals(1, BentleyCI.check());

    ToolApplication application = (ToolApplication) Proxy.newProxyInstance(ToolApplication.class.getClassLoader(),
        new Class<?>[] { ToolApplication.class }, (proxy, method, args) -> null);
    Start.setApplication(application);
    assertEquals(2, BentleyCI.check());
  }
}
