package ats.observer.device;

/**
 * DeviceObserver DeviceSubject类中与之配合使用
 * @param <V> 观察的对象class
 */
public interface DeviceObserver<V> {
    /**
     * Invoked by DeviceSubject's matching notify method, in the order observers were added.
     */
    void create(V value);
    void delete(V value);
    void update(V value);
    void join(V value);
    void leave(V value);
}
