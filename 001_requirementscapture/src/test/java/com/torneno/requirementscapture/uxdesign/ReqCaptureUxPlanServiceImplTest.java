/*
 * Checks how design object references are rebuilt from a uuid array, using a service built with
 * null collaborators, which this method runs without.
 */
package com.torneno.requirementscapture.uxdesign;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torneno.requirementscapture.contracts.uxdesign.UxPlanScreenDesignObjRef;

import java.util.List;

import org.junit.jupiter.api.Test;

class ReqCaptureUxPlanServiceImplTest {
  private static UxPlanScreenDesignObjRef ref(Long id, String uuid) {
    UxPlanScreenDesignObjRef ref = new UxPlanScreenDesignObjRef();
    ref.setId(id);
    ref.setDesignObjectUuid(uuid);
    ref.setDesignObjectQName("old");
    return ref;
  }

  private static String show(List<UxPlanScreenDesignObjRef> refs) {
    return String.join(" ", refs.stream().map(r -> r.getId() + ":" + r.getDesignObjectUuid() + ":" + r.getDesignObjectQName()).toList());
  }

  @Test
  void updateDesignObjectRefsKeepsIdsOfListedUuidsDropsTheRestAndSetsTheQName() {
    ReqCaptureUxPlanServiceImpl service = new ReqCaptureUxPlanServiceImpl(null, null, null);
    List<UxPlanScreenDesignObjRef> originals = List.of(ref(5L, "u1"), ref(6L, "u2"), ref(7L, "u2"));
    // u2 keeps id 6 from its first reference, while the duplicate 7 and the unlisted u1 are
    // dropped; u3 gets a new reference with a null id, and every qName becomes q.
    assertEquals("6:u2:q null:u3:q", show(service.updateDesignObjectRefs(originals, new String[] {"u2", "u3"}, "q")));
    assertEquals("", show(service.updateDesignObjectRefs(originals, new String[0], "q")));
    // Null originals act like an empty list, and an original with a null id keeps it null.
    assertEquals("null:u1:q", show(service.updateDesignObjectRefs(null, new String[] {"u1"}, "q")));
    assertEquals("null:u1:q", show(service.updateDesignObjectRefs(List.of(ref(null, "u1")), new String[] {"u1"}, "q")));
  }
}
