/*
 * Printout item for one sale line, rendered as a self-closing item element whose attributes appear
 * only for values that are set; instances come from its Builder.
 */
package com.welrador.dejapay.models;

public class DejavooPrintoutItemItem implements IDejavooPrintoutItem {
	private String name;
	private Double price;
	private float quantity;
	private Boolean separator;

	private DejavooPrintoutItemItem(DejavooPrintoutItemItem.Builder builder) {
		this.name = builder.name;
		this.price = builder.price;
		this.quantity = builder.quantity;
		this.separator = builder.separator;
	}

	@Override
	public String data() {
		String data = "<item";

		// The Builder starts name as "", so name="" is written unless name was set to null.
		if(name != null) {
			data += String.format(" name=\"%s\"", this.name);
		}

		if(price != null) {
			// Price becomes whole cents by adding 0.5 and truncating, e.g. 12.5 gives 1250.5 and
			// then 1250; for a negative price the cast truncates toward zero, so -1.25 gives -124.
			int centAmount = (int)(this.price * 100.d + .5d);
			data += String.format(" price=\"%d\"", centAmount);
		}

		// Zero or negative quantity, including the Builder default of 0, omits the attribute;
		// otherwise it has three decimals in the default locale, e.g. 2 gives "2.000".
		if(quantity > 0) {
			data += String.format(" quantity=\"%.3f\"", this.quantity);
		}

		// The Builder's Boolean stays null until separator is called, so the attribute appears
		// only after separator(true).
		if(separator != null && separator) {
			data += " separate=\"true\"";
		}

		data += "/>";

		return data;
	}

	public static class Builder {
		private String name = "";
		private Double price;
		private float quantity = 0;
		private Boolean separator;

		public Builder name(String name) {
			this.name = name;
			return this;
		}

		public Builder price(Double price) {
			this.price = price;
			return this;
		}

		public Builder quantity(float quantity) {
			this.quantity = quantity;
			return this;
		}

		public Builder separator(boolean separator) {
			this.separator = separator;
			return this;
		}

		public DejavooPrintoutItemItem build() {
			return new DejavooPrintoutItemItem(this);
		}
	}
}
