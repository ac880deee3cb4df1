package com.zenvilin.base.util;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * The app's event bus: one process-wide stream of event objects. Subscribers name the event class
 * they take and receive every posted event of that class on the main thread.
 */
public final class EventBus {

    private static final EventBus INSTANCE = new EventBus();

    /**
     * toSerialized lets several threads post at once; a plain PublishSubject must not get onNext
     * from two threads together. A PublishSubject keeps nothing, so an event posted before anyone
     * subscribes is lost.
     */
    private final Subject<Object> bus = PublishSubject.create().toSerialized();

    private EventBus() {
    }

    public static EventBus getDefault() {
        return INSTANCE;
    }

    public static EventBus getInstance() {
        return INSTANCE;
    }

    public static EventBus instance() {
        return INSTANCE;
    }

    /** Every posted event, on the thread that posts it. */
    public static Observable<Object> toObservable() {
        return INSTANCE.bus;
    }

    /** Whether anyone listens. */
    public static boolean isAvailable() {
        // Any subscriber counts, whatever event class it takes, including those of toObservable.
        return INSTANCE.bus.hasObservers();
    }

    public void post(Object event) {
        bus.onNext(event);
    }

    public <T> Disposable subscribe(Class<T> type, Consumer<? super T> consumer) {
        // ofType also lets through subclasses of type. Delivery moves to the main thread. The
        // subscription lasts until the caller disposes of the returned Disposable.
        return bus.ofType(type).observeOn(AndroidSchedulers.mainThread()).subscribe(consumer);
    }
}
