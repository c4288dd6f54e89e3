/*
 * Runs the UX plan functions through the host: describing the registries as text, creating empty
 * components, turning plan YAML into typed screens, drafting a plan from a preset language-model
 * reply, and storing a style. COMPONENTS and SCREENS are the registries, in typed JSON with #t and
 * #v, that the deserialize, init and retrieve calls share. PLAN is the YAML carried both by direct
 * deserialization and by the preset reply, so assertHome checks both results the same way.
 * Drafting runs as a job: the init call returns an id, and retrieve polls until the status leaves
 * PENDING.
 */
package com.torneno.requirementscapture.uxdesign.functions;

import static com.torneno.requirementscapture.HostSupport.call;
import static com.torneno.requirementscapture.HostSupport.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torneno.css.ConfigurableStyle;
import com.torneno.requirementscapture.HostSupport;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Registries, the language-model draft of a UX plan, and the style, through the host. */
class UxPlanDraftAndStyleJobsTest {
  /**
   * In this component registry, header has a TEXT field, recordList a NESTED columns field with
   * its own label field, and progress a NESTED steps field with no configuration. Each field's
   * key, not its alias such as lbl, names its entry in component values.
   */
  private static final JsonElement COMPONENTS = JsonParser.parseString("""
      {"header":{"#t":"UXPlanComponentDefinition","#v":{"id":"header","name":"Header","description":"Page header",
         "configuration":{"lbl":{"#t":"UXPlanFieldDefinition","#v":{"key":"label","type":"TEXT"}}}}},
       "recordList":{"#t":"UXPlanComponentDefinition","#v":{"id":"recordList","name":"Record List","description":"Grid",
         "configuration":{"cols":{"#t":"UXPlanFieldDefinition","#v":{"key":"columns","type":"NESTED","configuration":{
           "label":{"#t":"UXPlanFieldDefinition","#v":{"key":"label","type":"TEXT"}}}}}}}},
       "progress":{"#t":"UXPlanComponentDefinition","#v":{"id":"progress","name":"Progress","description":"Steps",
         "configuration":{"steps":{"#t":"UXPlanFieldDefinition","#v":{"key":"steps","type":"NESTED"}}}}}}""");
  private static final JsonElement SCREENS = JsonParser.parseString("""
      {"home":{"#t":"UXPlanScreenDefinition","#v":{"id":"home","name":"Home","description":"Landing",
         "components":["header","recordList","progress"]}},
       "detail":{"#t":"UXPlanScreenDefinition","#v":{"id":"detail","name":"Detail","description":"One record","components":["header"]}}}""");
  /**
   * The plan has a named home screen, an unnamed detail screen and a screen of an unregistered
   * type; "at 10:30" checks that a time-like value survives as text.
   */
  private static final String PLAN = """
      screens:
        - type: home
          name: Order Home
          components:
            - type: header
              values:
                - label: Orders
                  note: at 10:30
            - type: recordList
              label: All orders
              values:
                - label: Id
                - label: Placed
        - type: detail
          components:
            - type: header
              values:
                - label: Order
        - type: unknown
      """;

  @Test
  void getUxPlanRepositoriesDescribesComponentsAndScreens() {
    JsonObject all = COMPONENTS.deepCopy().getAsJsonObject();
    // Components and screens are merged into one map, and the call still describes both registries
    // from it.
    SCREENS.getAsJsonObject().entrySet().forEach(e -> all.add(e.getKey(), e.getValue()));
    String text = json("requirements_capture_getUxPlanRepositories_internal", List.of(all)).getAsString();
    assertTrue(text.startsWith("Component Registry:\n- Component: \n  Name: Header\n  ID: header\n  Description: Page header\n"), text);
    assertTrue(text.contains("  ID: recordList\n  Description: Grid\n  Configuration: \n      - label:\n         key: label\n"), text);
    assertTrue(text.endsWith("Screen Registry:\n- Screen: \n  Name: Home\n  ID: home\n  Description: Landing\n  Components: \n"
        + "    - header\n    - recordList\n    - progress\n\n- Screen: \n  Name: Detail\n  ID: detail\n  Description: One record\n"
        + "  Components: \n    - header"), text);
    // An empty registry list gives an error string instead of throwing.
    assertEquals("ERROR: Invalid input: registry must not be empty", call("requirements_capture_getUxPlanRepositories_internal", List.of()));
  }

  @Test
  void initEmptyComponentsGivesEmptyValuesPerFieldKey() {
    // Each configured field key gets an empty value: null for a TEXT field, and for a NESTED field
    // an empty holder with no values and no order.
    assertEquals("{\"header\":{\"#t\":\"UXPlanComponent\",\"#v\":{\"id\":\"header\",\"active\":true,\"values\":{\"label\":null}}},"
        + "\"recordList\":{\"#t\":\"UXPlanComponent\",\"#v\":{\"id\":\"recordList\",\"active\":true,\"values\":{\"columns\":"
        + "{\"#t\":\"UXPlanNestedFields\",\"#v\":{\"values\":{},\"order\":[]}}}}}}",
        call("requirements_capture_initEmptyComponents_internal", List.of("header", "recordList"), COMPONENTS));
    // One unknown id fails the whole call with an error string.
    assertEquals("ERROR: Component with id [footer] is not defined as a valid UX Plan component in the registry.",
        call("requirements_capture_initEmptyComponents_internal", List.of("header", "footer"), COMPONENTS));
  }

  @Test
  void deserializeUxPlanBuildsTypedScreensWithNestedItems() {
    JsonObject plan = json("requirements_capture_deserialize_ux_plan_internal", PLAN, SCREENS, COMPONENTS).getAsJsonObject();
    // Screens come back keyed home_0 and detail_0 in plan order, and the screen of type unknown is
    // absent.
    assertEquals(List.of("home_0", "detail_0"), List.copyOf(plan.keySet()));
    assertHome(plan.get("home_0"));
    // The unnamed detail screen comes back named Order.
    assertEquals("Order", plan.getAsJsonObject("detail_0").getAsJsonObject("#v").get("name").getAsString());
    // Without a screens key, the result is an error object rather than an exception.
    assertEquals("{\"error\":\"Invalid YAML: Missing or invalid 'screens' key.\"}",
        call("requirements_capture_deserialize_ux_plan_internal", "pages: []", SCREENS, COMPONENTS));
  }

  /** The home screen of PLAN: simple values merged, list items under fresh keys in order, registry stubs after. */
  private static void assertHome(JsonElement screen) {
    JsonObject home = screen.getAsJsonObject().getAsJsonObject("#v");
    assertEquals("Order Home", home.get("name").getAsString());
    JsonObject components = home.getAsJsonObject("components");
    assertEquals(List.of("header", "recordList", "progress"), List.copyOf(components.keySet()));
    // The header's single list item is merged into the component's values, including the extra
    // note key.
    assertEquals("{\"label\":\"Orders\",\"note\":\"at 10:30\"}", values(components, "header").toString());
    JsonObject list = values(components, "recordList");
    assertEquals("All orders", list.get("label").getAsString());
    // count is not in PLAN, so the value 100 comes from deserialization.
    assertEquals(100, list.get("count").getAsInt());
    JsonObject columns = list.getAsJsonObject("columns").getAsJsonObject("#v");
    // Each columns item gets a generated key, k followed by seven digits, and order lists those
    // keys in YAML order, matching the keys of values.
    List<String> order = columns.getAsJsonArray("order").asList().stream().map(JsonElement::getAsString).toList();
    assertEquals(2, order.size());
    assertEquals(order, List.copyOf(columns.getAsJsonObject("values").keySet()));
    assertTrue(order.get(0).matches("k\\d{7}"));
    assertEquals("Placed", columns.getAsJsonObject("values").getAsJsonObject(order.get(1)).get("label").getAsString());
    // progress is absent from the home screen's YAML, yet it is still added from the registry with
    // an empty nested steps value.
    assertEquals("{\"values\":{},\"order\":[]}", values(components, "progress").getAsJsonObject("steps").get("#v").toString());
  }

  private static JsonObject values(JsonObject components, String id) {
    return components.getAsJsonObject(id).getAsJsonObject("#v").getAsJsonObject("values");
  }

  @Test
  void initUxPlanWithAicThenRetrieveStoresTheDraftedScreens() throws InterruptedException {
    String app = HostSupport.newApp();
    String requirements = "[{\"requirementType\":\"ACTIVITY\",\"name\":\"Orders\",\"description\":\"Take orders\",\"stepsOrActions\":[]}]";
    assertEquals("true", call("saveRequirements", app, "{}", "EDITING"));
    // Before the data model has any entity, the call returns an empty string rather than a job id.
    assertEquals("\"\"", call("requirements_capture_initUxPlanWithAIC_internal", app, requirements, "registry"));
    json("requirements_dataModel_createEntityReaction", app, Map.of("name", "Order",
        "attributes", List.of(Map.of("name", "id", "type", "INTEGER", "isPrimaryKey", true, "isUnique", true))));
    // Sets the host's reply for the captureUxPlanningUuid prompt; PLAN is wrapped in a thought
    // block and ux tags, and the job still stores its screens.
    HostSupport.reply("captureUxPlanningUuid", "<thought>plan</thought><ux>\n" + PLAN + "</ux>");
    String id = json("requirements_capture_initUxPlanWithAIC_internal", app, requirements, "registry").getAsString();
    JsonObject result = retrieve(id, app);
    assertEquals("SUCCESS", result.get("status").getAsString());
    // The job's screen uuids match those stored for the app, and there are two because the unknown
    // screen is dropped.
    assertEquals(json("requirements_capture_getAllScreenUuidsForPlan", app), result.get("screenUuids"));
    assertEquals(2, result.getAsJsonArray("screenUuids").size());
    JsonObject stored = json("requirements_capture_getScreenDetails", result.getAsJsonArray("screenUuids").get(0).getAsString()).getAsJsonObject();
    // The first stored screen holds the same home screen as direct deserialization.
    assertHome(stored.get("screenInstance"));

    // A reply without a screens key and a null reply both end in ERROR, and the null reply stores
    // no screens.
    HostSupport.reply("captureUxPlanningUuid", "<ux>\npages: []\n</ux>");
    result = retrieve(json("requirements_capture_initUxPlanWithAIC_internal", app, requirements, "registry").getAsString(), app);
    assertEquals("ERROR", result.get("status").getAsString());
    HostSupport.reply("captureUxPlanningUuid", null);
    result = retrieve(json("requirements_capture_initUxPlanWithAIC_internal", app, requirements, "registry").getAsString(), app);
    assertEquals("ERROR", result.get("status").getAsString());
    assertEquals(0, result.getAsJsonArray("screenUuids").size());
  }

  private static JsonObject retrieve(String id, String app) throws InterruptedException {
    // Polls up to 100 times, 50 ms apart, about five seconds in all, until the status is anything
    // but PENDING.
    for (int i = 0; i < 100; i++) {
      JsonObject result = json("requirements_capture_retrieveGeneratedUxPlan_internal", id, SCREENS, COMPONENTS, app).getAsJsonObject();
      if (!"PENDING".equals(result.get("status").getAsString())) {
        return result;
      }
      Thread.sleep(50);
    }
    throw new AssertionError("still pending");
  }

  @Test
  void persistUxPlanStyleInsertsThenOverwrites() {
    String app = HostSupport.newApp();
    assertEquals("true", call("saveRequirements", app, "{}", "EDITING"));
    JsonObject first = json("requirements_capture_persistUxPlanStyle", app,
        Map.of("#t", "UXPlanStyle", "#v", Map.of("inputShape", "ROUNDED", "accentColor", "#FF0000"))).getAsJsonObject();
    assertEquals("ROUNDED", first.getAsJsonObject("#v").get("inputShape").getAsString());
    // The second persist omits accentColor, which then reads back empty, so a persist replaces the
    // whole style rather than merging it.
    json("requirements_capture_persistUxPlanStyle", app, Map.of("#t", "UXPlanStyle", "#v", Map.of("inputShape", "PILL")));
    JsonObject stored = json("requirements_capture_getUxPlanStyle", app).getAsJsonObject().getAsJsonObject("#v");
    assertEquals("PILL", stored.get("inputShape").getAsString());
    assertEquals("", stored.get("accentColor").getAsString());
  }

  @Test
  void getUxPlanStyleIsNullUntilOneIsStored() {
    String app = HostSupport.newApp();
    assertEquals("true", call("saveRequirements", app, "{}", "EDITING"));
    // Before any style is stored, the call returns JSON null.
    assertEquals("null", call("requirements_capture_getUxPlanStyle", app));
    json("requirements_capture_persistUxPlanStyle", app, Map.of("#t", "UXPlanStyle", "#v", Map.of("buttonShape", "SQUARED")));
    assertEquals("SQUARED", json("requirements_capture_getUxPlanStyle", app).getAsJsonObject().getAsJsonObject("#v").get("buttonShape").getAsString());
    // An empty app uuid yields an error string.
    assertEquals("ERROR: Invalid input: appUuid must not be empty", call("requirements_capture_getUxPlanStyle", ""));
  }

  @Test
  void getUxPlanDefaultBrandingValuesTakesHeaderAndSidebarDefaults() {
    JsonObject branding = json("requirements_capture_getUxPlanDefaultBrandingValues").getAsJsonObject();
    // The result has exactly these seven keys, in this order.
    assertEquals(List.of("inputShape", "buttonShape", "buttonLabelCase", "accentColor", "loadingBarColor", "backgroundColor",
        "secondaryBackgroundColor"), List.copyOf(branding.keySet()));
    // buttonLabelCase takes the plain default and the colors take sidebar defaults, with
    // backgroundColor from the sites header background and secondaryBackgroundColor from the
    // selected tab background.
    assertEquals(ConfigurableStyle.BUTTON_LABEL_CASE.getDefaultValue(), branding.get("buttonLabelCase").getAsString());
    assertEquals(ConfigurableStyle.LOADING_BAR_COLOR.getSidebarDefaultValue(), branding.get("loadingBarColor").getAsString());
    assertEquals(ConfigurableStyle.SITES_HEADER_BACKGROUND_COLOR.getSidebarDefaultValue(), branding.get("backgroundColor").getAsString());
    assertEquals(ConfigurableStyle.SITES_SELECTED_TAB_BACKGROUND_COLOR.getSidebarDefaultValue(),
        branding.get("secondaryBackgroundColor").getAsString());
  }
}
