/*
 * Holds one feature entry with its amount limits, override flags and scoping ids; is() matches it
 * to a FrontEndFeature by comparing their numeric ids.
 */
package com.ixtavex.ypos.terminal.core.models;

import java.math.BigDecimal;
import java.util.List;

@SuppressWarnings({"UnusedDeclaration", "DefaultFileTemplate"})
public class Feature {

	public long id;
	public BigDecimal maxAmount;
	public BigDecimal minAmount;
	public boolean overrideAvailable;
	public boolean overrideRequired;
	public String type;
	public List<String> accessibleStoreIds;
	public String categoryId;
	public String roleId;

	public boolean is(FrontEndFeature feature) {
		return this.id == feature.id;
	}
}
