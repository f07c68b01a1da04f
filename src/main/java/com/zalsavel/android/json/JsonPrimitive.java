/*
 * Wraps one boolean, number, string or BigDecimal as a JSON element and renders it as JSON text.
 * Each public constructor boxes its argument and passes it to the private one, which stores it in
 * value; toString then quotes and escapes a string through escape and prints any other value with
 * String.valueOf.
 */
package com.zalsavel.android.json;

import java.math.BigDecimal;

import kotlin.jvm.internal.Intrinsics;

public final class JsonPrimitive extends JsonElement {
  private final Object value;

  private JsonPrimitive(Object value) {
    super();

    this.value = value;
  }

  public JsonPrimitive(boolean value) {
    this(Boolean.valueOf(value));
  }

  public JsonPrimitive(int value) {
    this(Integer.valueOf(value));
  }

  public JsonPrimitive(long value) {
    this(Long.valueOf(value));
  }

  public JsonPrimitive(double value) {
    this(Double.valueOf(value));
  }

  public JsonPrimitive(float value) {
    this(Float.valueOf(value));
  }

  public JsonPrimitive(short value) {
    this(Short.valueOf(value));
  }

  public JsonPrimitive(String str) {
    this((Object) str);
    // This check can only run after the delegating this(...) call, so a null string is rejected
    // right after it is stored.
    Intrinsics.checkParameterIsNotNull(str, "value");
  }

  public JsonPrimitive(BigDecimal bigDecimal) {
    this((Object) bigDecimal);
    Intrinsics.checkParameterIsNotNull(bigDecimal, "value");
  }

  @Override
  public String toString() {
    String text;
    Object obj = this.value;
    if (obj instanceof String) {
      text = "\"" + escape((String) obj) + "\"";
    } else {
      // Numbers and booleans print through their own toString, so a Float 1.5f gives 1.5 and a
      // Boolean gives true.
      text = String.valueOf(obj);
    }
    return text;
  }

  private static String escape(String s) {
    // The extra 16 chars leave room for a few escapes before the builder has to grow.
    StringBuilder out = new StringBuilder(s.length() + 16);
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '"':
          out.append("\\\"");
          break;
        case '\\':
          out.append("\\\\");
          break;
        case '\n':
          out.append("\\n");
          break;
        case '\r':
          out.append("\\r");
          break;
        case '\t':
          out.append("\\t");
          break;
        case '\b':
          out.append("\\b");
          break;
        case '\f':
          out.append("\\f");
          break;
        default:
          if (c < 0x20 || c == '\u2028' || c == '\u2029') {
            out.append(String.format("\\u%04x", (int) c));
          } else {
            out.append(c);
          }
      }
    }
    return out.toString();
  }
}
