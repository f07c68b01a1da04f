/*
 * Pairs a display name with a language code.
 */
package com.ixtavex.ypos.terminal.core.models;

public class Localization {
  public String name;

  public String languageCode;
}
