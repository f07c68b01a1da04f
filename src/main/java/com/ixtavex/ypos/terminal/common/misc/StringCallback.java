package com.ixtavex.ypos.terminal.common.misc;

/**
 * A one-method callback that receives a String value.
 */
public interface StringCallback {
	public void onTextChanged(String value);
}
