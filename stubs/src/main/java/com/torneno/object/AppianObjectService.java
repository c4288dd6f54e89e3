// Stand-in for the host platform's design object search, over the design objects listed in a file read at start.
package com.torneno.object;

import com.torneno.common.query.Criteria;
import com.torneno.object.selector.Select;
import com.torneno.security.auth.SecurityEscalator;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The file holds one JSON object a line: {"type": "Group", "uuid": "...", "name": "..."}, with an
 * optional "viewers": ["user", ...] for an object that only those users (and admins) can see. The
 * type is a type name such as Group, Interface, Site, RecordType or ProcessModel. Blank lines and
 * lines starting with "#" are skipped. No file named: no objects.
 */
public class AppianObjectService {
  private record DesignObject(int id, String type, String uuid, String name, List<String> viewers) {
  }

  private final List<DesignObject> designObjects = new ArrayList<>();

  public AppianObjectService(String designObjectsFile) {
    if (StringUtils.isBlank(designObjectsFile)) {
      return;
    }
    List<String> lines;
    try {
      lines = Files.readAllLines(Path.of(designObjectsFile), StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new UncheckedIOException("Could not read the design objects file " + designObjectsFile, e);
    }
    for (int i = 0; i < lines.size(); i++) {
      String line = lines.get(i).trim();
      if (line.isEmpty() || line.startsWith("#")) {
        continue;
      }
      JsonObject json = JsonParser.parseString(line).getAsJsonObject();
      if (!json.has("type") || !json.has("uuid") || !json.has("name")) {
        throw new IllegalArgumentException(String.format("%s line %d: type, uuid and name are required", designObjectsFile, i + 1));
      }
      List<String> viewers = new ArrayList<>();
      if (json.has("viewers")) {
        json.getAsJsonArray("viewers").forEach(viewer -> viewers.add(viewer.getAsString()));
      }
      designObjects.add(new DesignObject(designObjects.size() + 1, json.get("type").getAsString(), json.get("uuid").getAsString(),
          json.get("name").getAsString(), viewers));
    }
  }

  /** The visible objects that any of the selectors selects and that meet the criteria. */
  public AppianObjectSelection select(Criteria criteria, Select[] selects) {
    Map<Integer, Map<String, String>> selected = new LinkedHashMap<>();
    for (DesignObject object : designObjects) {
      Map<String, String> properties = Map.of("type", object.type(), "uuid", object.uuid(), "name", object.name());
      if (isVisible(object)
          && Arrays.stream(selects).anyMatch(select -> select.matches(object.type(), object.uuid()))
          && (criteria == null || criteria.matches(properties))) {
        selected.put(object.id(), properties);
      }
    }
    return new AppianObjectSelection(selected);
  }

  public AppianObjectSelection select(Select[] selects) {
    return select(null, selects);
  }

  private static boolean isVisible(DesignObject object) {
    return object.viewers().isEmpty() || SecurityEscalator.isRunningAsAdmin()
        || object.viewers().contains(System.getProperty("rc.user", "designer"));
  }
}
