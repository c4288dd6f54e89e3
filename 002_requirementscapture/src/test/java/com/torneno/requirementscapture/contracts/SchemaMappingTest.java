/*
 * Builds the data source context on a named in-memory H2 database and saves a capture and a
 * persona in one transaction. The capture has one entity whose two attributes are linked by a
 * MANY_TO_ONE relationship, and the persona has one design object ref. The test then reads each of
 * them back in its own later transaction. The checks run after those transactions have ended, so
 * they only pass if the relationships and refs they use were loaded before the reads returned. The
 * last check looks at the persona as Gson serialises it.
 */
package com.torneno.requirementscapture.contracts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.common.config.DataSourceConfigSpringConfig;
import com.torneno.rdbms.hb.DaoContext;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntity;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityAttribute;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityAttributeDto;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityAttributeType;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureRelationship;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureRelationshipType;
import com.torneno.requirementscapture.contracts.persona.Persona;
import com.torneno.requirementscapture.contracts.persona.PersonaDesignObjectRef;
import com.torneno.requirementscapture.contracts.persona.ReqCapturePersonaDaoHbImpl;
import com.google.gson.Gson;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Starts the data source configuration (Liquibase changelog, then Hibernate validating the entity
 * mapping against it) and reads a saved capture after its transaction has ended.
 */
class SchemaMappingTest {

  @Test
  void savedCaptureReadsBackWholeAfterTheTransaction() {
    // The URL is set before the context is built, so it is already in place when the configuration
    // starts. DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the
    // saved rows outlive the first transaction. The finally block clears the property so other
    // tests don't inherit it.
    System.setProperty("rc.jdbc.url", "jdbc:h2:mem:schema-mapping-test;DB_CLOSE_DELAY=-1");
    try (AnnotationConfigApplicationContext context =
        new AnnotationConfigApplicationContext(DataSourceConfigSpringConfig.class)) {
      // Each execute or executeWithoutResult call on this template runs in a separate transaction,
      // which is committed when its callback returns.
      TransactionTemplate tx = new TransactionTemplate(context.getBean(PlatformTransactionManager.class));
      DaoContext daoContext = context.getBean(DaoContext.class);
      RequirementsCaptureDaoHbImpl rcDao = new RequirementsCaptureDaoHbImpl(daoContext);
      ReqCapturePersonaDaoHbImpl personaDao = new ReqCapturePersonaDaoHbImpl(daoContext);

      // Both DAOs work in this one transaction, so the persona can use the capture id returned by
      // rcDao.create before anything is committed.
      tx.executeWithoutResult(status -> {
        RequirementsCapture rc = new RequirementsCapture();
        rc.setApplicationUuid("app-1");
        rc.setStatus(RequirementsCapture.Status.EDITING);
        ReqCaptureEntity entity = new ReqCaptureEntity();
        entity.setUuid("00000000-0000-0000-0000-000000000001");
        entity.setName("Order");
        entity.setRequirementsCapture(rc);
        ReqCaptureEntityAttribute id = attribute("id");
        ReqCaptureEntityAttribute parentId = attribute("parentId");
        ReqCaptureRelationship relationship = new ReqCaptureRelationship();
        relationship.setSourceAttribute(parentId);
        relationship.setTargetAttribute(id);
        relationship.setType(ReqCaptureRelationshipType.MANY_TO_ONE);
        // Only parentId's outbound list is filled here. The inbound side of id is checked later,
        // after a fresh read, so it must come from the stored mapping and not from this object
        // graph.
        parentId.getOutboundRelationships().add(relationship);
        entity.getAttributes().addAll(List.of(id, parentId));
        rc.getEntities().add(entity);
        Long rcId = rcDao.create(rc);

        Persona persona = new Persona().name("Clerk");
        // The persona is tied to the capture by its id value, not by an object reference.
        persona.setRequirementsCaptureId(rcId);
        PersonaDesignObjectRef ref = new PersonaDesignObjectRef();
        ref.setDesignObjectUuid("group-1");
        persona.getDesignObjectRefs().add(ref);
        personaDao.create(persona);
      });

      // The transaction of each read has ended before the asserts run, so every collection touched
      // below must already be loaded.
      RequirementsCapture rc = tx.execute(status -> rcDao.getRequirementsCaptureByApplicationUuid("app-1"));
      List<Persona> personas = tx.execute(status -> personaDao.getPersonasByRequirementsCaptureId(rc.getId()));

      ReqCaptureEntity entity = rc.getEntities().iterator().next();
      assertEquals(2, entity.getAttributes().size());
      ReqCaptureEntityAttribute id = entity.getAttributes().stream()
          .filter(a -> a.getName().equals("id")).findFirst().orElseThrow();
      // The relationship is reached from id's inbound side, although only parentId's outbound list
      // was filled when saving.
      assertEquals("parentId", id.getInboundRelationships().iterator().next().getSourceAttribute().getName());
      assertEquals(1, personas.size());
      String personaJson = new Gson().toJson(personas.get(0));
      assertTrue(personaJson.contains("\"designObjectUuid\":\"group-1\""));
      // The ref's design object uuid must appear in the JSON, but the serialised refs list must
      // not begin with an "id" member.
      assertFalse(personaJson.contains("\"designObjectRefs\":[{\"id\""));
    } finally {
      System.clearProperty("rc.jdbc.url");
    }
  }

  private static ReqCaptureEntityAttribute attribute(String name) {
    return new ReqCaptureEntityAttribute(
        new ReqCaptureEntityAttributeDto(name, ReqCaptureEntityAttributeType.INTEGER, false, true, 0));
  }
}
