/*
 * Keeps observers in a list and passes each create, delete or update value to all of them in
 * registration order.
 */
package ats.observer.normal;

import java.util.ArrayList;
import java.util.List;

/**
 * Subject 观察者的被观察者
 * @param <V> 被观察的对象的class
 */
public class Subject<V> {

    /**
     * Unsynchronized ArrayList; adding or removing an observer from inside a callback can throw
     * ConcurrentModificationException in the notify loop.
     */
    private final List<Observer<?>> observers = new ArrayList<>();

    public void addObserver(Observer<V> observer) {
        observers.add(observer);
    }

    public void removeObserver(Observer<V> observer) {
        observers.remove(observer);
    }

    public void notifyCreate(V value) {
        for (Observer<?> observer : observers) {
            ((Observer<V>) observer).create(value);
        }
    }

    public void notifyDelete(V value) {
        for (Observer<?> observer : observers) {
            ((Observer<V>) observer).delete(value);
        }
    }

    public void notifyUpdate(V value) {
        for (Observer<?> observer : observers) {
            ((Observer<V>) observer).update(value);
        }
    }
}
