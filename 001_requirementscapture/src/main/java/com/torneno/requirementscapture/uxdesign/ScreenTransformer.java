package com.torneno.requirementscapture.uxdesign;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.requirementscapture.contracts.uxdesign.DesignObjectRefDto;
import com.torneno.requirementscapture.contracts.uxdesign.ReqCaptureUxPlanScreenDto;

import java.util.List;

/**
 * A screen is represented in different formats: as a
 * {@link com.torneno.requirementscapture.contracts.uxdesign.ReqCaptureUxPlanScreenDto}
 * for use in Requirements Capture, and as a CDT:
 * {@link ImmutableDictionary}, which contains designObjectRefs and the
 * screen instance represented as an {@link ImmutableDictionary}. This class
 * will transform the screen between the data formats.
 */
public final class ScreenTransformer {

  /**
   * Throwing here means even reflective instantiation fails.
   */
  private ScreenTransformer() {
    throw new UnsupportedOperationException();
  }

  /** Keys of a design object reference dictionary. */
  private static final String KEY_DO_REF_UUID = "designObjectUuid";
  private static final String KEY_DO_REF_TYPEQNAME = "designObjectTypeQname";
  /**
   * Key order must match the value order built in designObjectRefToDict: uuid first, then type
   * qname.
   */
  private static final List<String> DESIGN_OBJECT_REF_KEYS = List.of(
      KEY_DO_REF_UUID,
      KEY_DO_REF_TYPEQNAME);

  /** Keys of a focused screen dictionary. */
  private static final String SCREEN_INSTANCE_KEY = "screenInstance";
  private static final String DESIGN_OBJECT_REFS_KEY = "designObjectRefs";
  /**
   * Key order must match the values list in transformScreenToDictionary: screen instance first,
   * then refs.
   */
  private static final List<String> FOCUSED_SCREEN_KEYS = List.of(
      SCREEN_INSTANCE_KEY,
      DESIGN_OBJECT_REFS_KEY);


  /** Creates a focused screen containing both the screen instance and its design object refs. */
  public static Value<ImmutableDictionary> transformScreenToDictionary(ReqCaptureUxPlanScreenDto screen) {
    Value<ImmutableDictionary[]> designObjectRefs = transformDesignObjectRefs(screen.designObjectRefs());

    // List.of rejects null elements, so the screen instance value must not be null.
    List<Value> values = List.of(
        screen.uxPlanScreen().toValue(),
        designObjectRefs);

    ImmutableDictionary dictionary = new ImmutableDictionary(FOCUSED_SCREEN_KEYS, values);
    return Type.MAP.valueOf(dictionary);
  }

  /** Creates a list of dictionaries, each holding the uuid and type qname of an object reference. */
  public static Value<ImmutableDictionary[]> transformDesignObjectRefs(List<DesignObjectRefDto> designObjectRefDtos) {
    // Null refs become an empty list value, so the focused screen always carries a list.
    if (designObjectRefDtos == null) {
      return Type.LIST_OF_MAP.valueOf(new ImmutableDictionary[0]);
    }
    // Dictionaries keep the order of the input refs.
    ImmutableDictionary[] dictionaries = designObjectRefDtos.stream()
        .map(ScreenTransformer::designObjectRefToDict)
        .toList()
        .toArray(ImmutableDictionary[]::new);
    return Type.LIST_OF_MAP.valueOf(dictionaries);
  }

  /** Generates an {@link ImmutableDictionary} representation of an unknown CDT screen instance. */
  public static ImmutableDictionary getScreenInstance(ImmutableDictionary screenData, AppianScriptContext context) {
    // screenData must hold a screenInstance entry that casts to a map.
    return Type.MAP.castStorage(screenData.get(SCREEN_INSTANCE_KEY), context);
  }

  private static ImmutableDictionary designObjectRefToDict(DesignObjectRefDto designObjectRefDto) {
    Value<String> uuid = Type.STRING.valueOf(designObjectRefDto.designObjectUuid());
    Value<String> typeQname = Type.STRING.valueOf(designObjectRefDto.designObjetQName());

    List<Value> values = List.of(uuid, typeQname);

    return new ImmutableDictionary(DESIGN_OBJECT_REF_KEYS, values);
  }
}
