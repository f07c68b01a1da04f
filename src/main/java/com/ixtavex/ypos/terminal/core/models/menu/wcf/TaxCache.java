/*
 * Plain data holder for one tax: ids, name and rate.
 */
package com.ixtavex.ypos.terminal.core.models.menu.wcf;

import java.math.BigDecimal;

public class TaxCache {
    public String taxId;
    public String name;
    public BigDecimal taxRate;
    public String taxVersionId;
}
