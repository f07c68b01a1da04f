package com.ixtavex.ypos.terminal.common.application;

import com.f.a.b_2;

import rx.Observable;

public class PermissionHelper {

    private final Application application;

    public PermissionHelper(Application application) {
        this.application = application;
    }

    /**
     * The empty string only starts the chain. The activity is looked up when the request runs, not
     * when the helper is built.
     */
    public Observable<Boolean> requestPermissions(String... params) {
        return Observable.just("")
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .map(this::createRxPermissions)
                .flatMap(b_ -> requestPermissionsWith(params, b_))
                .subscribeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
    }

    private b_2 createRxPermissions(String s) {
        // The string argument is ignored.
        return new b_2(application.getCurrentActivity());
    }

    private static Observable requestPermissionsWith(String[] params, b_2 b_) {
        return b_.b(params);
    }
}
