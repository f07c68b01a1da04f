package com.jalmetro.miami.testapp.apiadapter;

import java.util.Observable;
import java.util.Observer;

/**
 * Observable for monitoring an activity for lifecycle changes.
 */
public class ActivityMonitor extends Observable {

    public static final String EVENT_ON_RESUME = "onResume";
    public static final String EVENT_ON_PAUSE = "onPause";
    public static final String EVENT_ON_START = "onStart";
    public static final String EVENT_ON_STOP = "onStop";

    /**
     * This should be called to indicate that an activity lifecycle change has occurred
     * @param event desired event name. Possible values are EVENT_ON_RESUME, EVENT_ON_PAUSE, EVENT_ON_START and EVENT_ON_STOP
     */
    public void onActivityEvent(String event) {
        // setChanged is required: Observable.notifyObservers does nothing unless the changed flag
        // is set, and it clears the flag after notifying observers.
        setChanged();
        notifyObservers(event);
    }

    /**
     * add a observer class that will be notified of activity lifecycle changes
     */
    @Override
    public void addObserver(Observer observer) {
        super.addObserver(observer);
    }

}
