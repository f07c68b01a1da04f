package com.zalsavel.payments.android.analytics;

import com.zalsavel.android.auth.model.UserConfig;
import com.zalsavel.android.commons.state.State;
import com.zalsavel.android.commons.util.Platform;
import com.zalsavel.payments.android.core.AppInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns Gdp events into the records of the "gdp" collector: where in the app (domain, subdomain,
 * page), the action, its data, the time, the session and the merchant.
 */
final class GdpAdapterImpl implements Gdp.Adapter {
    private final AppInfo appInfo;
    private final Gdp.DataFormatter formatter = Gdp.DataFormatter.companion.create();
    private volatile UserConfig user;

    GdpAdapterImpl(State<UserConfig> userConfigState, AppInfo appInfo) {
        this.appInfo = appInfo;
        userConfigState.addObserver(config -> user = config);
    }

    @Override
    public String getTag() {
        return GdpAnalyticsClient.TAG;
    }

    @Override
    public JSONObject onCreateJson(Analytics.Event event) throws JSONException {
        if (!(event instanceof Gdp.Event)) return null;
        Gdp.Event gdp = (Gdp.Event) event;
        long now = Platform.Companion.getClock().getTimeMillis();
        UserConfig config = user;
        return new JSONObject()
                .put("domain", gdp.getDomain())
                .put("subdomain", gdp.getSubdomain())
                .put("page", gdp.getPage())
                .put("action", gdp.getAction())
                .putOpt("payload", gdp.getPayload())
                .put("time", formatter.format(now))
                .put("session", Gdp.Session.instance.next(now))
                .putOpt("user", config == null ? null : config.getUserInfo().getUserUUID())
                .put("app", appInfo.getAppId())
                .put("sdk", appInfo.getSdkVersion());
    }
}
