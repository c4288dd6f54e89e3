/*
 * Checks that data-model output loses every thought block, including one whose opening tag was cut
 * off, and keeps only the trimmed text inside erd or result tags.
 */
package com.torneno.requirementscapture.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TextUtilsDataModelTest {
  @Test
  void modelOutputLosesThoughtsAndTags() {
    assertEquals("tables: {}", TextUtils.sanitizeDataModelQueryOutput("<thought>a\nb</thought>\n<erd>\ntables: {}\n</erd>\n"));
    assertEquals("NO_UPDATES", TextUtils.sanitizeDataModelQueryOutput("cut thought</thought> <result>NO_UPDATES</result>"));
    assertEquals("b", TextUtils.sanitizeDataModelQueryOutput("<thought>a</thought>b<thought>c</thought>"));
  }
}
