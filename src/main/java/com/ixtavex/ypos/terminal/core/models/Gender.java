/*
 * Maps gender values to display string resources; Gson reads "0" as UNKNOWN, "-1" as MALE and "1"
 * as FEMALE.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.google.gson.annotations.SerializedName;
import com.ixtavex.ypos.terminal.R;

@SuppressWarnings({"UnusedDeclaration"})
public enum Gender {
	@SerializedName("0")
	UNKNOWN(R.string.unknown),
	@SerializedName("-1")
	MALE(R.string.male),
	@SerializedName("1")
	FEMALE(R.string.female);

	public final int nameResId;

	Gender(int nameResId) {
		this.nameResId = nameResId;
	}

}
