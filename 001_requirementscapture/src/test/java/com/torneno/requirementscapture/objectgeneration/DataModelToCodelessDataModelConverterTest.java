/*
 * Checks the converter that turns an entity with attributes into a codeless data model for a
 * datasource uuid. The converter is taken from the host's bean context. The tests cover column
 * order (keys first, then sortOrder), snake-case table and column names, camel-case record field
 * names, default lengths by type, and how invalid names are cleaned or rejected.
 */
package com.torneno.requirementscapture.objectgeneration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torneno.requirementscapture.HostSupport;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityAttributeDto;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityAttributeType;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityDto;
import com.torneno.type.cdt.value.CodelessDataModelingColumn;
import com.torneno.type.cdt.value.CodelessDataModelingDto;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class DataModelToCodelessDataModelConverterTest {

  /**
   * One converter from the host context is shared by both tests.
   */
  private static final DataModelToCodelessDataModelConverter CONVERTER =
      HostSupport.host().getContext().getBean(DataModelToCodelessDataModelConverter.class);

  private static ReqCaptureEntityAttributeDto attribute(String name, ReqCaptureEntityAttributeType type, boolean pk, int sortOrder) {
    // The key flag fills both boolean arguments, and every attribute gets a fresh random uuid.
    return new ReqCaptureEntityAttributeDto(UUID.randomUUID(), name, type, pk, pk, sortOrder);
  }

  /**
   * Each column is rendered as name/field/type/length and joined in column order, so the assertion
   * checks order as well as content.
   */
  private static String columns(CodelessDataModelingDto cdm) {
    return String.join(", ", cdm.getColumns().stream()
        .map(c -> c.getColumnName() + "/" + c.getRecordFieldName() + "/" + c.getFieldType() + "/" + c.getLength()).toList());
  }

  @Test
  void keysComeFirstThenSortOrderAndNamesAreSnakeAndCamelCased() {
    // The key has sortOrder 2 but must come first. The rest follow sortOrder 0, 1, 3. Set.of gives
    // no iteration order, so the order must come from the converter.
    ReqCaptureEntityAttributeDto key = attribute("Order Id", ReqCaptureEntityAttributeType.INTEGER, true, 2);
    CodelessDataModelingDto cdm = CONVERTER.convert(new ReqCaptureEntityDto(UUID.randomUUID(), "Cdm Purchase Order", Set.of(
        attribute("Placed On", ReqCaptureEntityAttributeType.DATETIME, false, 1), key,
        attribute("Notes", ReqCaptureEntityAttributeType.LONG_TEXT, false, 3),
        attribute("customerName", ReqCaptureEntityAttributeType.TEXT, false, 0))), "ds-1");
    assertEquals("cdm_purchase_order", cdm.getTableName());
    assertEquals("Cdm Purchase Order", cdm.getRecordTypeName());
    assertEquals("ds-1", cdm.getDatasourceUuid());
    // TEXT gets length 255 and LONG_TEXT 4000, while the other types have no length.
    assertEquals("order_id/orderId/INTEGER/null, customer_name/customerName/TEXT/255, placed_on/placedOn/DATETIME/null, "
        + "notes/notes/LONG_TEXT/4000", columns(cdm));
    // The model's primary key column uuid is the key attribute's uuid, and that column comes
    // first.
    assertEquals(key.uuid().toString(), cdm.getPkColumnUuid());
    assertEquals(key.uuid().toString(), cdm.getColumns().get(0).getUuid());
  }

  @Test
  void invalidNamesLoseTheirSpecialCharactersAndUnfixableOnesFail() {
    CodelessDataModelingDto cdm = CONVERTER.convert(new ReqCaptureEntityDto(UUID.randomUUID(), "Cdm Item", Set.of(
        attribute("Id", ReqCaptureEntityAttributeType.INTEGER, true, 0),
        attribute("Größe", ReqCaptureEntityAttributeType.DECIMAL, false, 1),
        attribute("Número de serie", ReqCaptureEntityAttributeType.TEXT, false, 2),
        attribute("Serial No", ReqCaptureEntityAttributeType.TEXT, false, 3))), "ds-1");
    // Non-ASCII letters are dropped: "Größe" becomes gre. "Número de serie" gives a column with no
    // underscores, nmerodeserie, but a camel-case field, nmeroDeSerie, while "Serial No" keeps its
    // underscore.
    assertEquals("id/id/INTEGER/null, gre/gre/DECIMAL/null, nmerodeserie/nmeroDeSerie/TEXT/255, serial_no/serialNo/TEXT/255", columns(cdm));

    ReqCaptureEntityDto bad = new ReqCaptureEntityDto(UUID.randomUUID(), "Cdm Bad", Set.of(
        attribute("Id", ReqCaptureEntityAttributeType.INTEGER, true, 0), attribute("1st Try", ReqCaptureEntityAttributeType.DATE, false, 1)));
    // "1st Try" cannot be turned into a valid column, so conversion throws.
    assertEquals("CDM has invalid column(s)", assertThrows(IllegalStateException.class, () -> CONVERTER.convert(bad, "ds-1")).getMessage());
    // With an empty datasource uuid, the table name error is reported rather than the column
    // error, even though the same bad column is present.
    assertEquals("Error setting table name for table Cdm Bad",
        assertThrows(IllegalStateException.class, () -> CONVERTER.convert(bad, "")).getMessage());
  }
}
