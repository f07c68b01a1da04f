package com.ixtavex.ypos.terminal.common.misc;

import android.text.TextUtils;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.application.Application;

public class ErrorMessage {
    public String message;
    public String title;

    public ErrorMessage(String title, String message, boolean allowEmptyMessage) {
        this.title = title;
        this.message = message;

		if (TextUtils.isEmpty(title)) {
			this.title = Application.getInstance().getString(R.string.message);
		}

		// && binds tighter than ||. So "null" in any case is always replaced, even with
		// allowEmptyMessage, while an empty message is replaced only when it is not allowed.
		if (TextUtils.isEmpty(message) && !allowEmptyMessage || "null".equalsIgnoreCase(message)) {
			this.message = Application.getInstance().getString(R.string.unknown_error);
		}
	}

    /**
     * Returns a formatted string that contains both the title and the message.
     * If either of them is empty, the first non-null of title and message is returned.
     * If both are null, then "Unknown Error" is returned.
     *
     * @return A formatted String for displaying to the user
     */
	public String getDisplayText() {
		if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(message)) {
			return title + ": " + message;
		} else if (title != null) {
			return title;
		} else if (message != null) {
			return message;
		} else {
			return "Unknown Error";
		}
	}
}
