// Stand-in for the host platform's feature toggle client: declared toggles, switched on by the setting rc.features.enabled.
package com.torneno.features;

import com.torneno.features.internal.FeatureToggleDefinition;
import com.torneno.features.internal.NoSuchFeatureToggleException;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class FeatureToggleClient {
  private final Map<String, Boolean> defaults = new HashMap<>();
  private final Set<String> switchedOn;

  /** The toggles declared, and the comma-separated keys of those switched on whatever their default. */
  public FeatureToggleClient(Collection<FeatureToggleDefinition> definitions, String enabledKeys) {
    definitions.forEach(d -> defaults.put(d.getKey(), d.getDefaultValue()));
    switchedOn = Arrays.stream(enabledKeys == null ? new String[0] : enabledKeys.split(","))
        .map(String::trim)
        .filter(k -> !k.isEmpty())
        .collect(Collectors.toSet());
  }

  public boolean isFeatureEnabled(String key) {
    Boolean defaultValue = defaults.get(key);
    if (defaultValue == null) {
      throw new NoSuchFeatureToggleException(key);
    }
    return defaultValue || switchedOn.contains(key);
  }
}
