/*
 * Plain lookup entry: code, name and value.
 */
package com.ixtavex.ypos.terminal.core.models;

public class LookupDto {
  public String lookupCode;

  public String name;

  public String value;
}
