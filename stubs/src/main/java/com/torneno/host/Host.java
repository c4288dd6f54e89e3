// Stand-in for the host platform: loads a module's Spring configuration and runs the calls that the
// platform would make, one a line from standard input ("name [json args]"), each in one transaction.
package com.torneno.host;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializer;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ContextDependentReactionFunction;
import com.torneno.core.expr.reaction.ReactionFunction;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

public final class Host implements AutoCloseable {
  private static final String PACKAGE = "com.torneno.requirementscapture.";
  /** The calls the platform makes on the module's beans directly: name, bean class, method. */
  private static final String[][] DIRECT_CALLS = {
      {"exportRequirements", PACKAGE + "contracts.ix.RequirementsCaptureIxHelper", "getExportRcString"},
      {"importRequirements", PACKAGE + "contracts.ix.RequirementsCaptureIxHelper", "importToApp"},
      {"deleteRequirements", PACKAGE + "contracts.RequirementsCaptureService", "deleteRequirementsByApplicationUuid"},
  };
  /** Results as JSON; a pair (a Map.Entry, such as the differ's left/right pairs) is written as [left, right]. */
  private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping()
      .registerTypeHierarchyAdapter(Map.Entry.class, (JsonSerializer<Map.Entry<?, ?>>) (entry, type, json) -> {
        JsonArray pair = new JsonArray();
        pair.add(json.serialize(entry.getKey()));
        pair.add(json.serialize(entry.getValue()));
        return pair;
      })
      .create();

  private final AnnotationConfigApplicationContext context;
  private final Map<String, Function> functions = new HashMap<>();
  private final Map<String, Object> reactions = new HashMap<>();
  private final TransactionTemplate transaction;
  private final AppianScriptContext scriptContext =
      new AppianScriptContext(System.getProperty("rc.user", "designer"), Locale.US);

  public Host(Class<?> configuration) {
    context = new AnnotationConfigApplicationContext(configuration);
    context.getBeansOfType(FunctionSupplier.class).values()
        .forEach(supplier -> supplier.getFunctions().forEach((id, fn) -> functions.put(id.getName(), fn)));
    context.getBeansOfType(ReactionFunction.class).values().forEach(r -> reactions.put(r.getKey(), r));
    context.getBeansOfType(ContextDependentReactionFunction.class).values().forEach(r -> reactions.put(r.getKey(), r));
    transaction = new TransactionTemplate(context.getBean(PlatformTransactionManager.class));
  }

  public AnnotationConfigApplicationContext getContext() {
    return context;
  }

  /** Runs one call line and gives its output line: the result as JSON, or "ERROR: " and the message. */
  public String call(String line) {
    String trimmed = line.trim();
    int space = trimmed.indexOf(' ');
    String name = space < 0 ? trimmed : trimmed.substring(0, space);
    try {
      Value[] args = parseArgs(space < 0 ? "[]" : trimmed.substring(space + 1));
      Object result = transaction.execute(status -> {
        try {
          return invoke(name, args);
        } catch (Exception e) {
          throw new CallFailure(e);
        }
      });
      return result instanceof Value<?> v ? v.toJson() : GSON.toJson(result);
    } catch (Exception e) {
      Throwable cause = e instanceof CallFailure ? e.getCause() : e;
      while (cause instanceof InvocationTargetException && cause.getCause() != null) {
        cause = cause.getCause();
      }
      return "ERROR: " + (cause.getMessage() != null ? cause.getMessage() : cause.getClass().getSimpleName());
    }
  }

  private static Value[] parseArgs(String json) {
    List<Value> args = new ArrayList<>();
    for (JsonElement element : JsonParser.parseString(json).getAsJsonArray()) {
      args.add(Type.VARIANT.fromJson(element.toString()));
    }
    return args.toArray(new Value[0]);
  }

  private Object invoke(String name, Value[] args) throws Exception {
    if (functions.containsKey(name)) {
      return functions.get(name).eval(new EvalPath(), args, scriptContext);
    }
    Object reaction = reactions.get(name);
    if (reaction instanceof ContextDependentReactionFunction r) {
      return r.activate(args, scriptContext);
    }
    if (reaction instanceof ReactionFunction r) {
      return r.activate(args);
    }
    if ("diffRequirements".equals(name)) {
      return diff(args);
    }
    for (String[] call : DIRECT_CALLS) {
      if (call[0].equals(name)) {
        return callBean(context.getBean(Class.forName(call[1])), call[2], args);
      }
    }
    throw new IllegalArgumentException("Unknown call: " + name);
  }

  /** The stored capture of an application against one given as an export string. */
  private Object diff(Value[] args) throws Exception {
    Object service = context.getBean(Class.forName(PACKAGE + "contracts.RequirementsCaptureService"));
    Object stored = callBean(service, "getByApplicationUuid", new Value[] {args[0]});
    String json = new String(Base64.getDecoder().decode(args[1].toString()), StandardCharsets.UTF_8);
    Object other = callStatic(PACKAGE + "contracts.ix.RequirementsCaptureSerializer", "fromJson", json);
    return callStatic(PACKAGE + "diff.RequirementsCaptureDiffer", "getDiff", stored, other);
  }

  private static Object callStatic(String className, String method, Object... args) throws Exception {
    Method m = Arrays.stream(Class.forName(className).getMethods())
        .filter(candidate -> candidate.getName().equals(method) && candidate.getParameterCount() == args.length)
        .findFirst().orElseThrow();
    return m.invoke(null, args);
  }

  private static Object callBean(Object bean, String method, Value[] args) throws Exception {
    Method m = Arrays.stream(bean.getClass().getMethods())
        .filter(candidate -> candidate.getName().equals(method) && candidate.getParameterCount() == args.length)
        .findFirst()
        .orElseThrow(() -> new IllegalArgumentException(method + " takes another number of arguments than " + args.length));
    Object[] javaArgs = new Object[args.length];
    for (int i = 0; i < args.length; i++) {
      Class<?> type = m.getParameterTypes()[i];
      javaArgs[i] = type == boolean.class || type == Boolean.class ? args[i].booleanValue()
          : type == String.class ? (args[i].isNull() ? null : args[i].toString()) : args[i];
    }
    return m.invoke(bean, javaArgs);
  }

  @Override
  public void close() {
    context.close();
  }

  public static void main(String[] argv) throws Exception {
    Class<?> configuration = Class.forName(argv.length > 0 ? argv[0] : PACKAGE + "RequirementsCaptureSpringConfig");
    try (Host host = new Host(configuration);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
      String line;
      while ((line = in.readLine()) != null) {
        if (!line.isBlank()) {
          System.out.println(host.call(line));
        }
      }
    }
  }

  /** Carries a checked failure out of the transaction callback. */
  private static final class CallFailure extends RuntimeException {
    CallFailure(Exception cause) {
      super(cause);
    }
  }
}
