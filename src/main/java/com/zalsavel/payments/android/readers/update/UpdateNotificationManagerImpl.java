/*
 * Turns observed reader update states into a single ongoing notification and drives its
 * publishing. Each observed value goes through reduce, which picks one notification and maps it to
 * Active or Inactive. The MutableState callback then passes the old and new values to mutate,
 * which tells the service linker to publish or unpublish. A finished update also posts a separate
 * success notification directly through the notification manager. The constructor registers this
 * object as an observer on the given loop.
 */
package com.zalsavel.payments.android.readers.update;

import com.zalsavel.android.commons.state.MutableState;
import com.zalsavel.android.commons.state.StateObserver;
import com.zalsavel.android.commons.thread.EventsLoop;

import java.util.Objects;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;

public final class UpdateNotificationManagerImpl implements StateObserver<UpdateNotificationStateObserver.State>,
        UpdateNotificationManager {

    private final NotificationFactory factory;
    private final NotificationManagerWrapper manager;
    private final UpdateNotificationServiceLinker linker;

    private final MutableState<UpdateNotificationManager.State> state;

    public UpdateNotificationManagerImpl(NotificationFactory factory, NotificationManagerWrapper manager,
            UpdateNotificationServiceLinker linker, UpdateNotificationStateObserver observer, EventsLoop loop) {
        this.factory = factory;
        this.manager = manager;
        this.linker = linker;
        // The state starts Inactive, and its callback hands each old and new value to mutate,
        // where the linker actions are sent.
        this.state = MutableState.Companion.<UpdateNotificationManager.State>create(
                UpdateNotificationManager.State.Inactive.INSTANCE,
                (old, current) -> {
                    mutate(old, current);
                    return Unit.INSTANCE;
                });

        observer.getState().addObserver(this, loop);
    }

    @Override
    public MutableState<UpdateNotificationManager.State> getState() {
        return state;
    }

    @Override
    public void onNext(UpdateNotificationStateObserver.State value) {
        state.update(it -> reduce(it, value));
    }

    public final UpdateNotificationManager.State reduce(UpdateNotificationManager.State state,
            UpdateNotificationStateObserver.State observed) {
        // Any observed state other than HasUpdates hides the notification.
        if (!(observed instanceof UpdateNotificationStateObserver.State.HasUpdates)) {
            return UpdateNotificationManager.State.Inactive.INSTANCE;
        }
        UpdateNotificationStateObserver.State.HasUpdates updates =
                (UpdateNotificationStateObserver.State.HasUpdates) observed;

        // Prefer the notification that is already shown, otherwise take the first one
        UpdateNotificationState notification = null;
        // Example: if tag B is shown and the list holds A and then B, B is kept instead of
        // switching to A.
        if (state instanceof UpdateNotificationManager.State.Active) {
            String tag = ((UpdateNotificationManager.State.Active) state).getTag();
            for (UpdateNotificationState candidate : updates.getNotifications()) {
                if (Objects.equals(candidate.getTag(), tag)) {
                    notification = candidate;
                    break;
                }
            }
        }
        if (notification == null) {
            // CollectionsKt.first throws NoSuchElementException on an empty list, so HasUpdates
            // must carry at least one notification.
            notification = CollectionsKt.first(updates.getNotifications());
        }

        // NotUpdating is treated as impossible at this point, and an AssertionError surfaces it if
        // it appears.
        if (notification instanceof UpdateNotificationState.NotUpdating) {
            throw new AssertionError();
        } else if (notification instanceof UpdateNotificationState.InProgress) {
            return new UpdateNotificationManager.State.Active(notification.getTag(),
                    factory.create(new NotificationFactory.Type.ReaderUpdating(
                            ((UpdateNotificationState.InProgress) notification).getProgress())));
        } else if (notification instanceof UpdateNotificationState.Rebooting) {
            return new UpdateNotificationManager.State.Active(notification.getTag(),
                    factory.create(NotificationFactory.Type.ReaderBooting.INSTANCE));
        } else {
            // Any other kind is taken as a finished update, so a success notification is posted
            // under its own fixed id and the ongoing notification is dropped.
            UpdateNotificationManager.State.Inactive inactive = UpdateNotificationManager.State.Inactive.INSTANCE;
            manager.notify(-14125123, factory.create(NotificationFactory.Type.UpdateSuccess.INSTANCE));
            return inactive;
        }
    }

    /**
     * Publishes only when entering Active or when the builder instance differs, compared by
     * reference, and sends Unpublish only on the change from a non-Inactive state to Inactive.
     */
    public final void mutate(UpdateNotificationManager.State old,
            UpdateNotificationManager.State current) {
        if (current instanceof UpdateNotificationManager.State.Active) {
            UpdateNotificationManager.State.Active active = (UpdateNotificationManager.State.Active) current;
            if (!(old instanceof UpdateNotificationManager.State.Active)
                    || active.getNotification()
                    != ((UpdateNotificationManager.State.Active) old).getNotification()) {
                linker.action(new UpdateNotificationServiceLinker.Action.Publish(
                        active.getNotification()));
            }
        } else if (current instanceof UpdateNotificationManager.State.Inactive) {
            if (!(old instanceof UpdateNotificationManager.State.Inactive)) {
                linker.action(UpdateNotificationServiceLinker.Action.Unpublish.INSTANCE);
            }
        }
    }
}
