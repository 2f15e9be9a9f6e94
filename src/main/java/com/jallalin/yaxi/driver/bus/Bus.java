/*
 * Event bus base. Every posted object goes into one serialized PublishSubject, subscribers filter
 * events by class, and they receive them on the scheduler given to the constructor. Each post and
 * each delivery is logged with the bus tag. Subscribers see only events posted after they
 * subscribe.
 */
package com.jallalin.yaxi.driver.bus;

import com.jallalin.yaxi.driver.util.log.Logger;

import rx.Observable;
import rx.Scheduler;
import rx.Subscription;
import rx.functions.Action1;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * Bus base.
 */
public abstract class Bus {

    private final String mTag;
    private final Scheduler mSchedulerObserveOn;

    private final Subject<Object, Object> mSubject;

    public Bus(String tag, Scheduler observeOn) {
        mTag = tag;
        mSchedulerObserveOn = observeOn;
        // Serializing lets post be called from several threads at once without breaking the
        // subject's one-at-a-time contract.
        mSubject = new SerializedSubject<>(PublishSubject.create());
    }

    public void post(Object event) {
        Logger.d(mTag + " >>> " + event);
        mSubject.onNext(event);
    }

    public <E> Subscription simple(Class<E> event, Action1<E> subscribe) {
        return observable(event).subscribe(subscribe);
    }

    public <E> Observable<E> observable(final Class<E> event) {
        // ofType matches by instance, so subscribing to a superclass also receives events of its
        // subclasses.
        return mSubject.ofType(event)
                .doOnNext(value -> Logger.d(mTag + "  << " + value))
                .observeOn(mSchedulerObserveOn);
    }

    public boolean hasObservers() {
        return mSubject.hasObservers();
    }
}
