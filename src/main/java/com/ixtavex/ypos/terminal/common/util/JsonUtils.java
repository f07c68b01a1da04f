/*
 * Holds the app's differently configured Gson instances and the shortcuts that use them. Each
 * configuration except identityGson lives in a ThreadLocal, so every thread lazily builds its own
 * Gson on its first get() and keeps it afterwards. fromJson, toJson and deepCopy all use the
 * snake-case instance, so JSON written by toJson reads back with fromJson. The getters hand out
 * the other variants for formats with different key names, null handling or date handling.
 */
package com.ixtavex.ypos.terminal.common.util;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * Utility class that wraps the Gson library.
 */
public class JsonUtils {

  public static final Type STRING_SET_TYPE =
      new TypeToken<Set<String>>() {}.getType();
  public static final Type STRING_MAP_TYPE = new TypeToken<Map<String, String>>() {}.getType();
  /**
   * Snake-case naming turns a field such as orderType into the key order_type. Private, static and
   * transient fields are neither written nor read, and DateTime values go through the app's
   * serializer and deserializer.
   */
  private static ThreadLocal<Gson> snakeCaseGson =
      new ThreadLocal<Gson>() {
        @Override
        protected Gson initialValue() {
          return createGson();
        }

        protected Gson createGson() {
          return new GsonBuilder()
              .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
              .excludeFieldsWithModifiers(
                  Modifier.PRIVATE,
                  Modifier.STATIC, Modifier.TRANSIENT
              )
              .registerTypeAdapter(
                  DateTime.class,
                  new DateTimeSerializer(Boolean.TRUE))
              .registerTypeAdapter(
                  DateTime.class,
                  new DateTimeDeserializer(
                      Boolean.TRUE))
              .create();
        }
      };
  /**
   * Same rules with upper camel case, so orderType becomes OrderType.
   */
  private static ThreadLocal<Gson> camelCaseGson =
      new ThreadLocal<Gson>() {
        @Override
        protected Gson initialValue() {
          return createGson();
        }

        protected Gson createGson() {
          return new GsonBuilder()
              .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
              .excludeFieldsWithModifiers(
                  Modifier.PRIVATE, Modifier.STATIC, Modifier.TRANSIENT)
              .registerTypeAdapter(DateTime.class, new DateTimeSerializer(Boolean.TRUE))
              .registerTypeAdapter(
                  DateTime.class, new DateTimeDeserializer(Boolean.TRUE))
              .create();
        }
      };
  /**
   * Keeps field names as written and writes null fields as explicit nulls instead of omitting
   * them; no DateTime adapters are registered.
   */
  private static ThreadLocal<Gson> identityGsonNulls =
      new ThreadLocal<Gson>() {
        @Override
        protected Gson initialValue() {
          return createGson();
        }

        protected Gson createGson() {
          return new GsonBuilder()
              .setFieldNamingPolicy(FieldNamingPolicy.IDENTITY)
              .serializeNulls()
              .excludeFieldsWithModifiers(
                  Modifier.PRIVATE, Modifier.STATIC, Modifier.TRANSIENT)
              .create();
        }
      };
  private static ThreadLocal<Gson> camelCaseGsonNulls =
      new ThreadLocal<Gson>() {
        @Override
        protected Gson initialValue() {
          return createGson();
        }

        protected Gson createGson() {
          return new GsonBuilder()
              .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
              .serializeNulls()
              .excludeFieldsWithModifiers(
                  Modifier.PRIVATE, Modifier.STATIC, Modifier.TRANSIENT)
              .create();
        }
      };
  /**
   * Only static and transient fields are excluded here, so private fields are included, and no
   * DateTime adapters are registered.
   */
  private static ThreadLocal<Gson> snakeCaseGsonNoDates =
      new ThreadLocal<Gson>() {
        @Override
        protected Gson initialValue() {
          return createGson();
        }

        protected Gson createGson() {
          return new GsonBuilder()
              .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
              .excludeFieldsWithModifiers(
                  Modifier.STATIC, Modifier.TRANSIENT)
              .create();
        }
      };
  /**
   * Lenient parsing accepts JSON that strict Gson rejects, such as unquoted names; no DateTime
   * adapters are registered.
   */
  private static ThreadLocal<Gson> snakeCaseGsonLenient =
      new ThreadLocal<Gson>() {
        @Override
        protected Gson initialValue() {
          return createGson();
        }

        protected Gson createGson() {
          return new GsonBuilder()
              .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
              .excludeFieldsWithModifiers(
                  Modifier.PRIVATE, Modifier.STATIC, Modifier.TRANSIENT)
              .setLenient()
              .create();
        }
      };
  /**
   * One instance shared by all threads rather than a ThreadLocal, with identity naming and the
   * same exclusions and DateTime adapters as snakeCaseGson.
   */
  private static Gson identityGson =
      new GsonBuilder()
          .setFieldNamingPolicy(FieldNamingPolicy.IDENTITY)
          .excludeFieldsWithModifiers(
              Modifier.PRIVATE, Modifier.STATIC, Modifier.TRANSIENT)
          .registerTypeAdapter(DateTime.class, new DateTimeSerializer(Boolean.TRUE))
          .registerTypeAdapter(
              DateTime.class, new DateTimeDeserializer(Boolean.TRUE))
          .create();

  public static Gson getGson(boolean lenient) {

    return lenient ? snakeCaseGsonLenient.get() : snakeCaseGson.get();
  }

  public static <T> T fromJson(String jsonString, Class<T> classOfT) {
    return snakeCaseGson.get().fromJson(jsonString, classOfT);
  }

  /**
   * Any exception, from malformed JSON or otherwise, is logged and turned into null, so a null
   * result can mean failure or empty input.
   */
  public static <T> T fromJsonSafe(String jsonString, Class<T> classOfT, boolean camelCase) {
    try {
      if (camelCase) return getCamelCaseGson().fromJson(jsonString, classOfT);
      return fromJson(jsonString, classOfT);
    } catch (Exception e) {
      AppLogger.logException(e);
      return null;
    }
  }

  public static <T> T fromJson(String jsonString, Type type) {
    return snakeCaseGson.get().fromJson(jsonString, type);
  }

  public static String toJson(Object src) {
    return snakeCaseGson.get().toJson(src);
  }

  public static Gson getCamelCaseGson() {
    return camelCaseGson.get();
  }

  public static Gson getSnakeCaseGsonNoDates() {
    return snakeCaseGsonNoDates.get();
  }

  public static Gson getIdentityGsonNulls() {
    return identityGsonNulls.get();
  }

  public static Gson getCamelCaseGsonNulls() {
    return camelCaseGsonNulls.get();
  }

  /**
   * Copies through a snake-case JSON round trip using the object's runtime class. Private, static
   * and transient fields come back at their defaults, and a null object throws because getClass()
   * is called on it.
   */
  public static <T> T deepCopy(T object) {
    return (T) fromJson(toJson(object), object.getClass());
  }

  public static Gson getIdentityGson() {
    return identityGson;
  }
}
