// Replacement for outside code (fig library): sets @Option fields from "-name value..." arguments.
// Holders come in (prefix, holder) pairs; a Class holder stands for its static fields, and an
// @OptionSet field adds its own options under prefix.setName. A flag is matched by its full
// name, else by the unique option ending in ".flag" (the first pair's wins a tie).
package fig.basic;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class OptionsParser {
  private static class Opt {
    String name;
    Field field;
    Object target;
    boolean required;
    String given;
  }

  private final List<Opt> opts = new ArrayList<Opt>();
  private String firstPrefix = null;
  private boolean ignoreUnknown = false;

  public OptionsParser(Object... prefixHolderPairs) {
    for (int i = 0; i + 1 < prefixHolderPairs.length; i += 2) {
      String prefix = (String) prefixHolderPairs[i];
      if (firstPrefix == null) firstPrefix = prefix;
      Object holder = prefixHolderPairs[i + 1];
      if (holder instanceof Class) register(prefix, (Class<?>) holder, null);
      else register(prefix, holder.getClass(), holder);
    }
  }

  private void register(String prefix, Class<?> c, Object target) {
    for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
      for (Field f : k.getDeclaredFields()) {
        boolean isStatic = Modifier.isStatic(f.getModifiers());
        if (target == null && !isStatic) continue;
        Option o = f.getAnnotation(Option.class);
        OptionSet s = f.getAnnotation(OptionSet.class);
        if (o == null && s == null) continue;
        f.setAccessible(true);
        if (o != null) {
          Opt opt = new Opt();
          opt.name = prefix + "." + f.getName();
          opt.field = f;
          opt.target = isStatic ? null : target;
          opt.required = o.required();
          opts.add(opt);
        } else {
          try {
            Object sub = f.get(isStatic ? null : target);
            if (sub != null) register(prefix + "." + s.name(), sub.getClass(), sub);
          } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
          }
        }
      }
    }
  }

  public void setDefaultDirFileName(String name) { }

  public void ignoreUnknownOpts() { ignoreUnknown = true; }

  public boolean doParse(String[] args) {
    int i = 0;
    while (i < args.length) {
      String arg = args[i++];
      List<String> values = new ArrayList<String>();
      while (i < args.length && !isFlag(args[i])) values.add(args[i++]);
      if (!isFlag(arg)) {
        if (ignoreUnknown) continue;
        System.err.println("Unexpected argument: " + arg);
        return false;
      }
      String name = arg.replaceFirst("^-+", "");
      Opt opt;
      try {
        opt = find(name);
      } catch (IllegalArgumentException e) {
        System.err.println(e.getMessage());
        return false;
      }
      if (opt == null) {
        if (ignoreUnknown) continue;
        System.err.println("Unknown option: " + arg);
        return false;
      }
      try {
        opt.field.set(opt.target, convert(opt.field, values));
        opt.given = values.isEmpty() ? "true" : String.join(",", values);
      } catch (Exception e) {
        System.err.println("Bad value for option " + opt.name + ": " + values + " (" + e.getMessage() + ")");
        return false;
      }
    }
    boolean ok = true;
    for (Opt opt : opts) {
      if (opt.required && opt.given == null) {
        System.err.println("Missing required option: -" + opt.name);
        ok = false;
      }
    }
    return ok;
  }

  private static boolean isFlag(String s) {
    if (!s.startsWith("-") || s.length() < 2) return false;
    try {
      Double.parseDouble(s);
      return false;
    } catch (NumberFormatException e) {
      return true;
    }
  }

  private Opt find(String name) {
    List<Opt> candidates = new ArrayList<Opt>();
    for (Opt opt : opts) {
      if (opt.name.equals(name)) return opt;
      if (opt.name.endsWith("." + name)) candidates.add(opt);
    }
    if (candidates.size() <= 1) return candidates.isEmpty() ? null : candidates.get(0);
    for (Opt opt : candidates)
      if (opt.name.equals(firstPrefix + "." + name)) return opt;
    List<String> names = new ArrayList<String>();
    for (Opt opt : candidates) names.add(opt.name);
    throw new IllegalArgumentException("Ambiguous option -" + name + ": " + names);
  }

  private static Object convert(Field f, List<String> values) {
    Class<?> type = f.getType();
    if (List.class.isAssignableFrom(type)) {
      Type elem = ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
      List<Object> list = new ArrayList<Object>();
      for (String v : values) list.add(convert((Class<?>) elem, v));
      return list;
    }
    if ((type == boolean.class || type == Boolean.class) && values.isEmpty()) return true;
    if (values.size() != 1) throw new IllegalArgumentException("expected one value");
    return convert(type, values.get(0));
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  private static Object convert(Class<?> type, String v) {
    if (type == String.class) return v;
    if (type == int.class || type == Integer.class) return Integer.parseInt(v);
    if (type == long.class || type == Long.class) return Long.parseLong(v);
    if (type == double.class || type == Double.class) return Double.parseDouble(v);
    if (type == boolean.class || type == Boolean.class) {
      if (!v.equalsIgnoreCase("true") && !v.equalsIgnoreCase("false")) throw new IllegalArgumentException("not a boolean");
      return Boolean.parseBoolean(v);
    }
    if (type == Random.class) return new Random(Long.parseLong(v));
    if (type == File.class) return new File(v);
    if (type.isEnum()) {
      for (Object c : type.getEnumConstants())
        if (((Enum) c).name().equalsIgnoreCase(v)) return c;
      throw new IllegalArgumentException("not one of the values of " + type.getSimpleName());
    }
    throw new IllegalArgumentException("unsupported option type " + type.getName());
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    for (Opt opt : opts) {
      String value = opt.given;
      if (value == null) {
        try {
          Object o = opt.field.get(opt.target);
          value = o instanceof List ? StrUtils.join((List<?>) o, ",") : String.valueOf(o);
        } catch (IllegalAccessException e) {
          throw new RuntimeException(e);
        }
      }
      b.append(opt.name).append('\t').append(value).append('\n');
    }
    return b.toString();
  }
}
