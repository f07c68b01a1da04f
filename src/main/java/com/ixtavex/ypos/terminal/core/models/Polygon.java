/*
 * Polygon identified by polygonId, given as a list of store coordinates.
 */
package com.ixtavex.ypos.terminal.core.models;

import java.util.List;

public class Polygon
{
  public String polygonId;
  public List<StoreCoordinate> coordinates;
}
