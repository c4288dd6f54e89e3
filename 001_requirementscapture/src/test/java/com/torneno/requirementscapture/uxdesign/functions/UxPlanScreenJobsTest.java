/*
 * Drives the UX plan screen functions through the host and checks the stored result of each one.
 * Every test starts from a fresh app, saves empty requirements in EDITING status and creates one
 * screen from SCREEN. Each edit goes through an `_internal` function, which takes the focused
 * screen from getScreenDetails along with the app and screen uuids. The test then reads the screen
 * back with getScreenDetails, so the assertions check what was stored rather than what the edit
 * returned. Failures come back through `call` as strings that start with "ERROR:".
 */
package com.torneno.requirementscapture.uxdesign.functions;

import static com.torneno.requirementscapture.HostSupport.call;
import static com.torneno.requirementscapture.HostSupport.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torneno.requirementscapture.HostSupport;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The screen jobs through the host: each edit is stored and read back by the next call. */
class UxPlanScreenJobsTest {
  /**
   * A typed screen where every value is a "#t" type with a "#v" body. The "list" component has the
   * id "recordList", but paths use the map key "list". The nested tests rely on the columns field
   * holding exactly the keys k1 and k2, listed in that order.
   */
  private static final String SCREEN = """
      {"#t":"UXPlanScreen","#v":{"id":"home","layout":"default","name":"Home","description":"Landing","components":{
        "header":{"#t":"UXPlanComponent","#v":{"id":"header","active":true,"values":{"title":"Welcome"}}},
        "list":{"#t":"UXPlanComponent","#v":{"id":"recordList","active":true,"values":{"columns":{"#t":"UXPlanNestedFields",
          "#v":{"values":{"k1":{"label":"Id"},"k2":{"label":"Name"}},"order":["k1","k2"]}}}}}}}}""";
  /**
   * Path to the nested columns field; tests append "/values/<key>" for one item or "/order" for
   * the key list.
   */
  private static final String COLUMNS = "components/list/values/columns";

  private final String app = HostSupport.newApp();

  /**
   * Creating a screen returns every uuid of the plan, not just the new one, so the new uuid is the
   * set difference between the lists taken after and before the call. If no uuid is new,
   * `iterator().next()` throws NoSuchElementException.
   */
  private String createScreen(String name) {
    Set<String> before = strings(json("requirements_capture_getAllScreenUuidsForPlan", app));
    // The quoted "Home" appears only once in SCREEN, as the screen name, so this replacement
    // renames the screen and nothing else.
    Set<String> after = new HashSet<>(strings(json("requirements_capture_createUxPlanScreen", app,
        JsonParser.parseString(SCREEN.replace("\"Home\"", "\"" + name + "\"")))));
    after.removeAll(before);
    return after.iterator().next();
  }

  /**
   * Saves empty requirements in EDITING status first, asserting that the host answers "true", then
   * returns the uuid of the first screen.
   */
  private String setUpApp() {
    assertEquals("true", call("saveRequirements", app, "{}", "EDITING"));
    return createScreen("Home");
  }

  private JsonObject details(String screen) {
    return json("requirements_capture_getScreenDetails", screen).getAsJsonObject();
  }

  /**
   * Unwraps the "#v" body of screenInstance so that name, description and layout can be read
   * directly.
   */
  private static JsonObject instance(JsonElement focusedScreen) {
    return focusedScreen.getAsJsonObject().getAsJsonObject("screenInstance").getAsJsonObject("#v");
  }

  /**
   * Paths name only the data keys; the "#t"/"#v" wrappers are not written, so
   * "components/header/values/title" reaches "Welcome".
   */
  private static JsonElement at(JsonElement focusedScreen, String path) {
    return json("requirements_capture_getElementInPath_internal",
        focusedScreen.getAsJsonObject().get("screenInstance"), path);
  }

  /**
   * Collecting into a set makes the uuid comparisons ignore order and duplicates.
   */
  private static Set<String> strings(JsonElement array) {
    return array.getAsJsonArray().asList().stream().map(JsonElement::getAsString).collect(Collectors.toSet());
  }

  @Test
  void createUxPlanScreenStoresTheScreenAndListsEveryUuid() {
    String first = setUpApp();
    // The create call returns both uuids: the screen from setUpApp and this new one.
    JsonArray uuids = json("requirements_capture_createUxPlanScreen", app, JsonParser.parseString(SCREEN)).getAsJsonArray();
    assertEquals(2, uuids.size());
    assertTrue(strings(uuids).contains(first));
    assertEquals("Home", instance(details(first)).get("name").getAsString());
  }

  @Test
  void getAllScreenUuidsForPlanListsOnlyThisPlansScreens() {
    String a = setUpApp();
    String b = createScreen("Second");
    assertEquals(Set.of(a, b), strings(json("requirements_capture_getAllScreenUuidsForPlan", app)));
    // An empty app uuid comes back as an error string rather than as an array.
    assertEquals("ERROR: Invalid input: appUuid must not be empty", call("requirements_capture_getAllScreenUuidsForPlan", ""));
  }

  @Test
  void getScreenDetailsGivesTheTypedScreenAndItsRefs() {
    JsonObject screen = details(setUpApp());
    assertEquals("UXPlanScreen", screen.getAsJsonObject("screenInstance").get("#t").getAsString());
    assertEquals("Welcome", at(screen, "components/header/values/title").getAsString());
    // A newly created screen has no design object refs.
    assertEquals(0, screen.getAsJsonArray("designObjectRefs").size());
    assertEquals("ERROR: Invalid input: screenUuid must not be empty", call("requirements_capture_getScreenDetails", ""));
  }

  @Test
  void getAllUxPlanScreensForAppGivesEveryFocusedScreen() {
    setUpApp();
    createScreen("Second");
    JsonArray screens = json("requirements_capture_getAllUxPlanScreensForAppFn", app).getAsJsonArray();
    assertEquals(Set.of("Home", "Second"), screens.asList().stream()
        .map(s -> instance(s).get("name").getAsString()).collect(Collectors.toSet()));
  }

  @Test
  void deleteScreenByUuidRemovesItFromTheList() {
    String a = setUpApp();
    String b = createScreen("Second");
    // The delete returns the uuids that remain, here only a.
    assertEquals(Set.of(a), strings(json("requirements_capture_deleteScreenByUuid", app, b)));
    assertEquals(Set.of(a), strings(json("requirements_capture_getAllScreenUuidsForPlan", app)));
    assertEquals("ERROR: Invalid input: screenUuid must not be empty", call("requirements_capture_deleteScreenByUuid", app, ""));
  }

  @Test
  void modifySingleFieldChangesTheFieldByPath() {
    String screen = setUpApp();
    // Arguments are the focused screen, the path, the new value, the app uuid and the screen uuid.
    json("requirements_capture_modifySingleField_internal", details(screen), "components/header/values/title", "Hello", app, screen);
    JsonObject stored = details(screen);
    assertEquals("Hello", at(stored, "components/header/values/title").getAsString());
    // Fields off the edited path are kept, as the unchanged column label "Id" shows.
    assertEquals("Id", at(stored, COLUMNS + "/values/k1/label").getAsString());
  }

  @Test
  void modifyMultipleFieldsAppliesEveryPathInOrder() {
    String screen = setUpApp();
    // Paths are applied in list order, so "name" becomes "Start" and then "Final".
    json("requirements_capture_modifyMultipleFields_internal", details(screen),
        List.of("name", "components/header/values/title", "name"), List.of("Start", "Hi", "Final"), app, screen);
    JsonObject stored = details(screen);
    assertEquals("Final", instance(stored).get("name").getAsString());
    assertEquals("Hi", at(stored, "components/header/values/title").getAsString());
    // One value for two paths is refused before anything is changed.
    assertEquals("ERROR: Invalid input: the amount of values to modify must be the same as the amount of corresponding paths.",
        call("requirements_capture_modifyMultipleFields_internal", details(screen), List.of("name", "layout"), List.of("x"), app, screen));
  }

  @Test
  void modifyScreenPropertiesSetsNameDescriptionLayoutAndInterfaceRefs() {
    String screen = setUpApp();
    // Refs are given as uuids and stored as objects, each with a designObjectUuid and a type
    // qname.
    json("requirements_capture_modifyScreenProperties_internal", details(screen),
        Map.of("name", "Orders", "description", "All orders", "layout", "wide", "designObjectRefs", List.of("if-1", "if-2")), app, screen);
    JsonObject stored = details(screen);
    assertEquals("Orders", instance(stored).get("name").getAsString());
    assertEquals("All orders", instance(stored).get("description").getAsString());
    assertEquals("wide", instance(stored).get("layout").getAsString());
    // Only the four named properties change; the components keep their values.
    assertEquals("Welcome", at(stored, "components/header/values/title").getAsString());
    JsonArray refs = stored.getAsJsonArray("designObjectRefs");
    // The refs keep the order in which they were given.
    assertEquals(List.of("if-1", "if-2"), refs.asList().stream()
        .map(r -> r.getAsJsonObject().get("designObjectUuid").getAsString()).toList());
    assertEquals("{http://www.appian.com/ae/types/2009}Interface",
        refs.get(0).getAsJsonObject().get("designObjectTypeQname").getAsString());
  }

  @Test
  void addItemToNestedFieldAddsAnEmptyItemAndAppendsItsKey() {
    String screen = setUpApp();
    // The "label":"TEXT" configuration does not fill the item: the new k3 reads back with a null
    // label, while its key is appended to the order.
    json("requirements_capture_addItemToNestedField_internal", details(screen),
        Map.of("configuration", Map.of("label", "TEXT")), COLUMNS + "/values/k3", COLUMNS + "/order", app, screen);
    JsonObject stored = details(screen);
    assertEquals(List.of("k1", "k2", "k3"), at(stored, COLUMNS + "/order").getAsJsonArray().asList().stream()
        .map(JsonElement::getAsString).toList());
    assertTrue(at(stored, COLUMNS + "/values/k3/label").isJsonNull());
    // The error names the parent path of the item, [components, none, values], without the last
    // segment k9.
    assertEquals("ERROR: Invalid Path: [components, none, values]", call("requirements_capture_addItemToNestedField_internal",
        stored, Map.of("configuration", Map.of()), "components/none/values/k9", COLUMNS + "/order", app, screen));
  }

  @Test
  void reorderItemsInNestedFieldMovesAnAddedItem() {
    String screen = setUpApp();
    JsonElement added = json("requirements_capture_addItemToNestedField_internal", details(screen),
        Map.of("configuration", Map.of("label", "TEXT")), COLUMNS + "/values/k3", COLUMNS + "/order", app, screen);
    // The add returns a focused screen that is passed to the next edit. Moving from 3 to 1 turns
    // [k1,k2,k3] into [k3,k1,k2], so the positions count from 1.
    json("requirements_capture_reorderItemsInNestedField_internal", added, COLUMNS + "/order", 3, 1, app, screen);
    assertEquals("[\"k3\",\"k1\",\"k2\"]", at(details(screen), COLUMNS + "/order").toString());
  }

  @Test
  void removeItemFromNestedFieldDropsTheItemAndItsKey() {
    String screen = setUpApp();
    // Removing the item at values/k1 also drops "k1" from the order list.
    json("requirements_capture_removeItemFromNestedField_internal", details(screen), COLUMNS + "/values/k1", COLUMNS + "/order", app, screen);
    JsonObject stored = details(screen);
    assertEquals("[\"k2\"]", at(stored, COLUMNS + "/order").toString());
    assertEquals(Set.of("k2"), at(stored, COLUMNS + "/values").getAsJsonObject().keySet());
  }

  @Test
  void getElementInPathGivesTheValueOrRefusesAMissingKey() {
    JsonObject screen = details(setUpApp());
    assertEquals("{\"label\":\"Name\"}", at(screen, COLUMNS + "/values/k2").toString());
    // Here the error names the whole path asked for, including the missing key "footer".
    assertEquals("ERROR: Invalid Path: [components, footer]",
        call("requirements_capture_getElementInPath_internal", screen.get("screenInstance"), "components/footer"));
  }

  @Test
  void updateDesignObjRefsForScreensReplacesEachScreensRefs() {
    String a = setUpApp();
    String b = createScreen("Second");
    // The returned uuids are those of the screens named in the map.
    assertEquals(Set.of(a, b), strings(json("requirements_capture_updateDesignObjRefsForScreens", app,
        Map.of(a, List.of("if-1", "if-2"), b, List.of("if-3")))));
    // Only a is named, so a's refs are replaced (if-1 is dropped) and b keeps if-3.
    json("requirements_capture_updateDesignObjRefsForScreens", app, Map.of(a, List.of("if-2", "if-4")));
    assertEquals("if-2,if-4", refs(details(a)));
    assertEquals("if-3", refs(details(b)));
    // An unknown screen uuid gives a result that is not a JSON array.
    assertFalse(call("requirements_capture_updateDesignObjRefsForScreens", app, Map.of("no-such-screen", List.of("x"))).startsWith("["));
  }

  /**
   * Sorting makes the joined uuids independent of the stored order.
   */
  private static String refs(JsonObject screen) {
    return screen.getAsJsonArray("designObjectRefs").asList().stream()
        .map(r -> r.getAsJsonObject().get("designObjectUuid").getAsString()).sorted().collect(Collectors.joining(","));
  }
}
