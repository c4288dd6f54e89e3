// Stand-in for the host platform's session: who evaluates, and in which locale.
package com.torneno.core.data;

import java.util.Locale;

public interface Session {
  String getEffectiveUsername();

  Locale getLocale();
}
