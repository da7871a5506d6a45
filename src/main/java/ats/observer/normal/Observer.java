package ats.observer.normal;

/**
 * Observer 观察者模式的观察者
 * @param <V> 观察的对象的class
 */
public interface Observer<V> {
    /**
     * Invoked by Subject's matching notify method, in the order observers were added.
     */
    void create(V value);
    void delete(V value);
    void update(V value);
}
