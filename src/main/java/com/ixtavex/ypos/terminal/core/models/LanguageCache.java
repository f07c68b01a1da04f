/*
 * Localized name and description for one item; nameless() gives a fallback with placeholder name
 * "Nameless", empty description, other fields null.
 */
package com.ixtavex.ypos.terminal.core.models;

public class LanguageCache {
  public String itemId;

  public String name;

  public String description;

  public String recipeItemsLanguageVersionId;

  public String languageCode;

  public static LanguageCache nameless() {
    LanguageCache languageCache = new LanguageCache();
    languageCache.name = "Nameless";
    languageCache.description = "";
    return languageCache;
  }
}
