/*
 * Builds ObjectGenerationNameServiceImpl directly over a temporary objects file with one JSON
 * object per line. It then checks how names are deconflicted against those objects and how record
 * action interface and process model names are built from a prefix. Deconfliction compares names
 * without regard to case, ignores viewers, and counts only objects of the same type.
 */
package com.torneno.requirementscapture.objectgeneration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.core.expr.portable.Type;
import com.torneno.object.AppianObjectService;
import com.torneno.security.auth.SecurityEscalator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ObjectGenerationNameServiceImplTest {

  /**
   * Each test writes its own file into a JUnit temporary directory, so object lists never leak
   * between tests.
   */
  private static ObjectGenerationNameServiceImpl service(Path dir, List<String> lines) throws Exception {
    Path file = Files.write(dir.resolve("objects.txt"), lines);
    return new ObjectGenerationNameServiceImpl(new AppianObjectService(file.toString()), new SecurityEscalator());
  }

  /**
   * The uuid is the type followed by the name. Viewers are quoted and comma-separated, and the
   * array is left empty when there are none.
   */
  private static String object(String type, String name, String... viewers) {
    return String.format("{\"type\": \"%s\", \"uuid\": \"%s\", \"name\": \"%s\", \"viewers\": [%s]}", type, type + name, name,
        viewers.length == 0 ? "" : "\"" + String.join("\",\"", viewers) + "\"");
  }

  @Test
  void deconflictTakesTheFirstFreeSuffixOfTheSameTypeIgnoringCaseAndVisibility(@TempDir Path dir) throws Exception {
    ObjectGenerationNameServiceImpl service = service(dir, List.of(
        object("Interface", "Cases"), object("Interface", "cases2"), object("Interface", "Cases1", "someone-else"),
        object("Interface", "Cases Old"), object("Group", "Cases3"), object("Interface", "MyCases")));
    // Cases, cases2 (different case) and Cases1 (visible only to another viewer) all block their
    // names. Cases3 exists only as a group, so it is the first free interface name.
    assertEquals("Cases3", service.deconflictObjectName("Cases", Type.INTERFACE));
    // No site is named Cases, so the name is returned unchanged.
    assertEquals("Cases", service.deconflictObjectName("Cases", Type.SITE));
    assertEquals("Cases Old1", service.deconflictObjectName("Cases Old", Type.INTERFACE));
    // An existing "Cases" does not block "Case", because only whole names are compared.
    assertEquals("Case", service.deconflictObjectName("Case", Type.INTERFACE));
  }

  @Test
  void deconflictFallsBackToATimestampAfter999Suffixes(@TempDir Path dir) throws Exception {
    // Team and Team1 through Team999 are all taken, so the numeric suffixes run out. The result is
    // Team followed by 14 digits.
    List<String> lines = new ArrayList<>(List.of(object("Group", "Team")));
    for (int i = 1; i < 1000; i++) {
      lines.add(object("Group", "Team" + i));
    }
    String name = service(dir, lines).deconflictObjectName("Team", Type.GROUP);
    assertTrue(name.matches("Team\\d{14}"), name);
  }

  @Test
  void prefixesDropOneTrailingSeparatorAndAreLeftOutWhenEmpty(@TempDir Path dir) throws Exception {
    ObjectGenerationNameServiceImpl service = service(dir, List.of());
    // Interface names join the prefix to the PascalCase action and record words with an
    // underscore.
    assertEquals("ABC_CreateSupportCase", service.getRecordActionInterfaceName("ABC", "create", "support case"));
    // Exactly one trailing separator is dropped before the underscore is added, so "ABC__" still
    // ends with two.
    assertEquals("ABC_UpdateSupportCase", service.getRecordActionInterfaceName("ABC_", "update", "Support Case"));
    assertEquals("ABC__DeleteCase", service.getRecordActionInterfaceName("ABC__", "delete", "case"));
    // An empty prefix gets no separator at all.
    assertEquals("CreateOrUpdateCase", service.getRecordActionInterfaceName("", "createOrUpdate", "case"));
    // Process model names use a space as the separator, and a trailing space on the prefix is
    // dropped.
    assertEquals("ABC Create or Update Case", service.getRecordActionProcessModelName("ABC", "createOrUpdate", "Case", Locale.US));
    assertEquals("ABC Delete Case", service.getRecordActionProcessModelName("ABC ", "delete", "Case", Locale.US));
    assertEquals("Update Case", service.getRecordActionProcessModelName("", "update", "Case", Locale.US));
    // summary has no process model template, so the missing key comes back wrapped in "???".
    assertEquals("???recordActionTemplateRecipe.summary.object.processModel.name.standardized???",
        service.getRecordActionProcessModelName("", "summary", "Case", Locale.US));
    assertEquals("Delete {0}", service.getTextWithKey(Locale.US, "recordActionTemplateRecipe.object.processModel.name.delete.standardized"));
  }
}
