/*
 * Expression function that returns a map of seven UX plan branding defaults read from
 * ConfigurableStyle: input and button shapes, button label case and four colors. paramNames and
 * paramValues are paired by index, so both arrays must keep the same order and length.
 */
package com.torneno.requirementscapture.uxdesign.functions;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.css.ConfigurableStyle;

public class GetUxPlanDefaultBrandingValuesFn extends Function {
  public static final String FN_NAME = "requirements_capture_getUxPlanDefaultBrandingValues";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  private static final String INPUT_SHAPE_KEY = "inputShape";
  private static final String BUTTON_SHAPE_KEY = "buttonShape";
  private static final String BUTTON_LABEL_CASE = "buttonLabelCase";
  private static final String ACCENT_COLOR_KEY = "accentColor";
  private static final String LOADING_BAR_COLOR_KEY = "loadingBarColor";
  private static final String BACKGROUND_COLOR_KEY = "backgroundColor";
  private static final String SECONDARY_BACKGROUND_COLOR_KEY = "secondaryBackgroundColor";

  /**
   * No check call is made, so any number of arguments is accepted and ignored.
   */
  @Override
  public Value<?> eval(EvalPath evalPath, Value[] params, AppianScriptContext context) {
    // There are no input parameters here, they are just static values.
    String[] paramNames = {INPUT_SHAPE_KEY, BUTTON_SHAPE_KEY, BUTTON_LABEL_CASE, ACCENT_COLOR_KEY, LOADING_BAR_COLOR_KEY, BACKGROUND_COLOR_KEY, SECONDARY_BACKGROUND_COLOR_KEY};
    // The first four values use getDefaultValue, and the last three use getSidebarDefaultValue;
    // backgroundColor comes from the sites header style and secondaryBackgroundColor from the
    // sites selected-tab style.
    Value<?>[] paramValues = {
        Type.STRING.valueOf(ConfigurableStyle.INPUT_SHAPE.getDefaultValue()),
        Type.STRING.valueOf(ConfigurableStyle.BUTTON_SHAPE.getDefaultValue()),
        Type.STRING.valueOf(ConfigurableStyle.BUTTON_LABEL_CASE.getDefaultValue()),
        Type.STRING.valueOf(ConfigurableStyle.ACCENT_COLOR.getDefaultValue()),
        Type.STRING.valueOf(ConfigurableStyle.LOADING_BAR_COLOR.getSidebarDefaultValue()),
        Type.STRING.valueOf(ConfigurableStyle.SITES_HEADER_BACKGROUND_COLOR.getSidebarDefaultValue()),
        Type.STRING.valueOf(ConfigurableStyle.SITES_SELECTED_TAB_BACKGROUND_COLOR.getSidebarDefaultValue())
    };
    return Type.MAP.valueOf(new ImmutableDictionary(paramNames, paramValues));
  }
}
