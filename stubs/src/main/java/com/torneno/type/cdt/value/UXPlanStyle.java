// Stand-in for the host platform's generated wrapper of the UXPlanStyle data type.
package com.torneno.type.cdt.value;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class UXPlanStyle {
  private static final Type TYPE = Type.getType(new QName(Type.NAMESPACE, "UXPlanStyle"));
  private static final List<String> KEYS = List.of("inputShape", "buttonShape", "buttonLabelCase", "accentColor",
      "loadingBarColor", "backgroundColor", "secondaryBackgroundColor");

  private final String inputShape;
  private final String buttonShape;
  private final String buttonLabelCase;
  private final String accentColor;
  private final String loadingBarColor;
  private final String backgroundColor;
  private final String secondaryBackgroundColor;

  /** Reads the value cast to UXPlanStyle; a null value or a missing key gives empty text. */
  public UXPlanStyle(Value value) {
    Record record = (Record) TYPE.castStorage(value, null);
    inputShape = text(record, "inputShape");
    buttonShape = text(record, "buttonShape");
    buttonLabelCase = text(record, "buttonLabelCase");
    accentColor = text(record, "accentColor");
    loadingBarColor = text(record, "loadingBarColor");
    backgroundColor = text(record, "backgroundColor");
    secondaryBackgroundColor = text(record, "secondaryBackgroundColor");
  }

  public Value toValue() {
    List<Value> values = new ArrayList<>();
    for (String s : List.of(inputShape, buttonShape, buttonLabelCase, accentColor, loadingBarColor, backgroundColor,
        secondaryBackgroundColor)) {
      values.add(Type.STRING.valueOf(s));
    }
    return TYPE.cast(Type.MAP.valueOf(new ImmutableDictionary(KEYS, values)), null);
  }

  private static String text(Record record, String key) {
    return Type.STRING.castStorage(record == null ? null : record.get(key), null);
  }
}
