/*
 * Supplies the view model factory on demand: invoke returns the application-wide
 * AndroidViewModelFactory for the activity's Application, looked up only when the lazy view model
 * is first resolved.
 */
package com.zalsavel.payments.android.ui.payment;

import android.app.Application;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModelProvider;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ViewModelFactoryProvider extends Lambda<ViewModelProvider.AndroidViewModelFactory> implements Function0<ViewModelProvider.AndroidViewModelFactory> {
    private final ComponentActivity activity;

    ViewModelFactoryProvider(ComponentActivity activity) {
        super(0);
        this.activity = activity;
    }

    @Override
    public final ViewModelProvider.AndroidViewModelFactory invoke() {
        Application application = this.activity.getApplication();
        // getApplication is null until the activity is attached, so resolving the view model any
        // earlier fails here.
        if (application == null) {
            throw new IllegalArgumentException("ViewModel can be accessed only when Activity is attached");
        }
        return ViewModelProvider.AndroidViewModelFactory.getInstance(application);
    }
}
