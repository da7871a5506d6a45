/*
 * Keeps device observers in a list and forwards each create, delete, update, join or leave value
 * to all of them in registration order.
 */
package ats.observer.device;

import java.util.ArrayList;
import java.util.List;

/**
 * DeviceSubject 观察者模式的被观察者。
 */
public class DeviceSubject<V> {

    /**
     * The list is wildcard-typed, but add and remove accept only DeviceObserver<V>, which keeps
     * the casts in the notify methods valid.
     */
    private final List<DeviceObserver<?>> observers = new ArrayList<>();

    public void addObserver(DeviceObserver<V> observer) {
        // Duplicates are kept, so an observer added twice gets each event twice; remove drops only
        // the first occurrence.
        observers.add(observer);
    }

    public void removeObserver(DeviceObserver<V> observer) {
        observers.remove(observer);
    }

    public void notifyCreate(V value) {
        for (DeviceObserver<?> observer : observers) {
            ((DeviceObserver<V>) observer).create(value);
        }
    }

    public void notifyDelete(V value) {
        for (DeviceObserver<?> observer : observers) {
            ((DeviceObserver<V>) observer).delete(value);
        }
    }

    public void notifyUpdate(V value) {
        for (DeviceObserver<?> observer : observers) {
            ((DeviceObserver<V>) observer).update(value);
        }
    }

    public void notifyJoin(V value) {
        for (DeviceObserver<?> observer : observers) {
            ((DeviceObserver<V>) observer).join(value);
        }
    }

    public void notifyLeave(V value) {
        for (DeviceObserver<?> observer : observers) {
            ((DeviceObserver<V>) observer).leave(value);
        }
    }
}
