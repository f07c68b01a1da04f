/*
 * Base for typed HTTP clients: it builds one Retrofit instance for the given base URL, using the
 * session's HTTP client and a camel-case Gson converter, then creates the service proxy for the
 * interface class. Response callbacks are delivered through the executor returned by
 * getCallbackExecutor. That method is called during construction, so a subclass override runs
 * before the subclass's own fields are set.
 */
package com.ixtavex.ypos.terminal.core.inventory;

import com.google.gson.Gson;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.threading.MainThreadExecutor;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient<T> {

    protected final Retrofit retrofit;
    protected PosSession component;
    protected Gson gson;
    protected T service;

    public ApiClient(PosSession component, Class<T> clazz, String baseUrl) {
        this.component = component;
        gson = JsonUtils.getGson(false);

        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .callbackExecutor(getCallbackExecutor())
                .client(component.getHttpClient())
                .addConverterFactory(GsonConverterFactory.create(JsonUtils.getCamelCaseGson()))
                .build();

        service = retrofit.create(clazz);
    }

    protected Executor getCallbackExecutor() {
        return createCallbackExecutor();
    }

    protected Executor createCallbackExecutor() {
        return new MainThreadExecutor();
    }

    public T getService() {
        return service;
    }

}
