// Stand-in for the host platform's selection of design objects, read through the properties asked for.
package com.torneno.object;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.expr.server.fn.object.ObjectPropertyName;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AppianObjectSelection {
  /** The selected objects by id, each with its properties by key. */
  private final Map<Integer, Map<String, String>> objectsById;

  public AppianObjectSelection(Map<Integer, Map<String, String>> objectsById) {
    this.objectsById = objectsById;
  }

  public Result getAll(ObjectPropertyName... properties) {
    return new Result(List.of(properties));
  }

  public final class Result {
    private final List<ObjectPropertyName> properties;

    private Result(List<ObjectPropertyName> properties) {
      this.properties = properties;
    }

    public ListFacade getListFacade() {
      return new ListFacade(properties);
    }

    public ResultPage getResultPage() {
      return new ResultPage();
    }
  }

  public final class ListFacade {
    private final List<ObjectPropertyName> properties;

    private ListFacade(List<ObjectPropertyName> properties) {
      this.properties = properties;
    }

    /** Each object's id mapped to the value of a property that was asked for. */
    public Map<Variant, String> getPropertyMappedById(ObjectPropertyName property) {
      if (!properties.contains(property)) {
        throw new IllegalArgumentException("The property " + property + " was not selected");
      }
      Map<Variant, String> values = new LinkedHashMap<>();
      objectsById.forEach((id, object) -> values.put(new Variant(Type.INTEGER.valueOf(id)), object.get(property.getParameterName())));
      return values;
    }
  }

  public final class ResultPage {
    private ResultPage() {
    }

    public int getAvailableItems() {
      return objectsById.size();
    }
  }
}
