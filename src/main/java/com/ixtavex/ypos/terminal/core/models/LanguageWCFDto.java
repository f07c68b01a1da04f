/*
 * Carries only a language code.
 */
package com.ixtavex.ypos.terminal.core.models;

public class LanguageWCFDto {

  public String languageCode;

}
