/*
 * Shows the user's public name. LoginClickListener registers it on the user config state, and each
 * update reaches onNext, which reveals the username TextView and sets its text. A null config or
 * user info sets null text. Nothing happens without a username view, and a non-UserConfig update
 * throws ClassCastException.
 */
package com.zalsavel.android.auth;

import android.view.View;
import android.widget.TextView;

import com.zalsavel.android.auth.model.UserConfig;
import com.zalsavel.android.auth.model.UserInfo;
import com.zalsavel.android.commons.state.StateObserver;

public final class UsernameObserver implements StateObserver {
    final LoginClickListener listener;

    public UsernameObserver(LoginClickListener listener) {
        this.listener = listener;
    }

    public void onNext(Object it) {
        UserConfig userConfig = (UserConfig) it;
        TextView textView = listener.activity.findViewById(R.id.username);
        if (textView != null) {
            textView.setVisibility(View.VISIBLE);
            UserInfo userInfo;
            String publicName;
            if (userConfig != null && (userInfo = userConfig.getUserInfo()) != null) {
                publicName = userInfo.getPublicName();
            } else {
                publicName = null;
            }
            textView.setText(publicName);
        }

    }
}
