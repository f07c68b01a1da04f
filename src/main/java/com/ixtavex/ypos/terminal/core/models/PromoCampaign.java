/*
 * Promotion campaign data: id, name, description, image, and the DateTime range it is valid from
 * and to.
 */
package com.ixtavex.ypos.terminal.core.models;

import org.joda.time.DateTime;

public class PromoCampaign
{
  public String id;
  public String name;
  public String description;
  public Image image;
  public DateTime validFrom;
  public DateTime validTo;
}
