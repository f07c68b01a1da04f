package com.ixtavex.ypos.terminal.common.application;

import com.f.a.b_2;

import rx.f_2;

public class PermissionHelper {

    private final Application application;

    public PermissionHelper(Application application) {
        this.application = application;
    }

    /**
     * The empty string only starts the chain. The activity is looked up when the request runs, not
     * when the helper is built.
     */
    public f_2<Boolean> requestPermissions(String... params) {
        return f_2.b("")
                .a(rx.a.b.a_2.a())
                .d(this::createRxPermissions)
                .c(b_ -> requestPermissionsWith(params, b_))
                .b(rx.a.b.a_2.a());
    }

    private b_2 createRxPermissions(String s) {
        // The string argument is ignored.
        return new b_2(application.getCurrentActivity());
    }

    private static f_2 requestPermissionsWith(String[] params, b_2 b_) {
        return b_.b(params);
    }
}
