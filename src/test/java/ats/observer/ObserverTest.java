/*
 * Checks both subject types of the observer package with one Recorder that implements both
 * observer interfaces. Each callback writes its name and value into a shared event list. The order
 * of that list shows that each notification reaches observers in the order they were added, and
 * that an observer stops being notified once removed.
 */
package ats.observer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ats.observer.device.DeviceObserver;
import ats.observer.device.DeviceSubject;
import ats.observer.normal.Observer;
import ats.observer.normal.Subject;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Subjects notify their observers until they are removed.
 */
public class ObserverTest {

    /**
     * JUnit creates a new test instance for each test method, so each test starts with an empty
     * list.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * An inner class rather than a static one, so every Recorder writes into the events list of
     * this test instance.
     */
    private class Recorder implements Observer<String>, DeviceObserver<String> {
        private final String name;

        Recorder(String name) {
            this.name = name;
        }

        @Override
        public void create(String value) {
            events.add(name + ".create:" + value);
        }

        @Override
        public void delete(String value) {
            events.add(name + ".delete:" + value);
        }

        @Override
        public void update(String value) {
            events.add(name + ".update:" + value);
        }

        @Override
        public void join(String value) {
            events.add(name + ".join:" + value);
        }

        @Override
        public void leave(String value) {
            events.add(name + ".leave:" + value);
        }
    }

    @Test
    void subjectNotifiesEachObserverUntilRemoved() {
        Subject<String> subject = new Subject<>();
        Recorder first = new Recorder("1");
        subject.addObserver(first);
        subject.addObserver(new Recorder("2"));
        subject.notifyCreate("c");
        subject.notifyDelete("d");
        // After removal only observer "2" receives the update.
        subject.removeObserver(first);
        subject.notifyUpdate("u");
        // Each notification reaches both observers, in the order they were added, before the next
        // notification begins.
        assertEquals(List.of("1.create:c", "2.create:c", "1.delete:d", "2.delete:d", "2.update:u"), events);
    }

    @Test
    void deviceSubjectNotifiesEveryEventUntilRemoved() {
        DeviceSubject<String> subject = new DeviceSubject<>();
        Recorder device = new Recorder("d");
        subject.addObserver(device);
        subject.notifyCreate("1");
        subject.notifyDelete("2");
        subject.notifyUpdate("3");
        subject.notifyJoin("4");
        subject.notifyLeave("5");
        subject.removeObserver(device);
        // Sent after removal, so it must not appear in the list.
        subject.notifyJoin("6");
        assertEquals(List.of("d.create:1", "d.delete:2", "d.update:3", "d.join:4", "d.leave:5"), events);
    }
}
