/*
 * Holds one award as plain public fields: product, group, department and vendor identifiers, its
 * AwardType, and a list of key/value AwardArgument entries that each repeat the id of the award
 * they belong to.
 */
package com.ixtavex.ypos.terminal.core.models.menu;

import java.util.List;

class Award {
  public int sectionId;
  public int mixmatch;
  public int typeName;
  public String electronicCouponId;
  public String productGroupId;
  public String awardId;
  public String productUpc;
  public short subDepartment;
  public short departmentId;
  public int vendorId;
  public AwardType awardType;
  public List<AwardArgument> arguments;


  public static class AwardType {
    public String caption;
    public int name;
  }

  public static class AwardArgument {
    public String key;
    public String awardArgumentId;
    public String value;
    public String awardId;
  }
}
