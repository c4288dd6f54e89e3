/*
 * Checks, through the shared host, that the Spring context offers exactly 60 functions and that
 * saveRequirements and loadRequirements keep each application's plan and status apart. It also
 * checks the empty default for an unsaved application and the error lines for an unknown status or
 * too few arguments.
 */
package com.torneno.requirementscapture;

import static com.torneno.requirementscapture.HostSupport.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.core.expr.fn.FunctionSupplier;

import org.junit.jupiter.api.Test;

class StartTest {
  @Test
  void contextOffersEveryFunctionAndSavesAndLoadsPerApplication() {
    assertEquals(60, HostSupport.host().getContext().getBean(FunctionSupplier.class).getFunctions().size());
    String app1 = HostSupport.newApp();
    String app2 = HostSupport.newApp();
    assertEquals("true", call("saveRequirements", app1, "{\"a\"}", "EDITING"));
    assertEquals("true", call("saveRequirements", app2, "{}", "NEW"));
    assertEquals("{\"expression\":\"{\\\"a\\\"}\",\"status\":\"EDITING\"}", call("loadRequirements", app1));
    assertEquals("{\"expression\":\"{}\",\"status\":\"NEW\"}", call("loadRequirements", app2));
    // An application that was never saved loads as an empty expression with status NEW, not as an
    // error.
    assertEquals("{\"expression\":\"\",\"status\":\"NEW\"}", call("loadRequirements", HostSupport.newApp()));
    assertTrue(call("saveRequirements", app1, "{}", "DONE").startsWith("ERROR: No enum constant"));
    assertEquals("ERROR: Expected 3 parameter(s), but found 1", call("saveRequirements", app1));
  }
}
