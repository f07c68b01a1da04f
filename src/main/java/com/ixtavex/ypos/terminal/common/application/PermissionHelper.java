package com.ixtavex.ypos.terminal.common.application;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixtavex.ypos.terminal.common.RequestCodes;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * Runtime permissions as an Observable (in the place of the RxPermissions library the first
 * commit used): requestPermissions emits true once when every permission is granted, false when
 * any is refused or there is no activity to ask from. BaseActivity passes its
 * onRequestPermissionsResult here.
 */
public class PermissionHelper {

    private final Application application;
    private final PublishSubject<Boolean> results = PublishSubject.create();

    public PermissionHelper(Application application) {
        this.application = application;
    }

    /**
     * The activity is looked up when the request runs, not when the helper is built. Runs on the
     * main thread.
     */
    public Observable<Boolean> requestPermissions(String... params) {
        return Observable.defer(() -> ask(params))
                .subscribeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
    }

    private Observable<Boolean> ask(String[] params) {
        if (allGranted(params)) {
            return Observable.just(true);
        }
        Activity activity = application.getCurrentActivity();
        if (activity == null) {
            return Observable.just(false);
        }
        Observable<Boolean> answer = results.take(1);
        ActivityCompat.requestPermissions(activity, params, RequestCodes.PERMISSIONS);
        return answer;
    }

    private boolean allGranted(String[] params) {
        for (String permission : params) {
            if (ContextCompat.checkSelfPermission(application, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** True when the result was one of this helper's requests. */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != RequestCodes.PERMISSIONS) {
            return false;
        }
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        results.onNext(granted);
        return true;
    }
}
