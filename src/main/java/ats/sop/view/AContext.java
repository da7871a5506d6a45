/*
 * Holds the state shared by one flow run: the id and token enum class of the active scheduler, and
 * a synchronized list of exceptions collected while the run is orchestrated. setCurActiveScheduler
 * takes both the id and the token class from the same Scheduler, so the two fields stay paired.
 * The exception list is transient, and readObject replaces it with a new empty list, so a
 * deserialized context starts with no exceptions. Lombok generates the remaining getters and
 * toString.
 */
package ats.sop.view;

import ats.sop.control.Scheduler;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public abstract class AContext implements Serializable {


    private static final long serialVersionUID = -4219929758631901156L;

    /**
     * 当前流程流转使用的Token枚举类
     */
    private Class<?> curActiveTokenClass;

    /**
     * 当前活跃的Scheduler所对应的id
     */
    private String curActiveSchedulerId;

    /**
     * 编排过程中收集的异常列表
     * 不参与序列化，反序列化后重新创建
     */
    private transient List<Throwable> exceptions = Collections.synchronizedList(new LinkedList<>());

    /**
     * Returns the live synchronized list, not a copy; per Collections.synchronizedList, callers
     * that iterate it must synchronize on the list themselves.
     */
    public List<Throwable> getExceptions() {
        return exceptions;
    }

    public void clearExceptions() {
        this.exceptions.clear();
    }

    public void addException(Throwable exception) {
        this.exceptions.add(exception);
    }

    public void removeException(Throwable exception) {
        this.exceptions.remove(exception);
    }

    /**
     * Both values are read from the scheduler once, at call time; a null scheduler throws
     * NullPointerException on getId.
     */
    public void setCurActiveScheduler(Scheduler<?, ?> curActiveScheduler) {
        this.curActiveSchedulerId = curActiveScheduler.getId();
        this.curActiveTokenClass = curActiveScheduler.getTokenClass();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }

    private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Default deserialization leaves the transient field null, so without this line every add,
        // remove or clear on a restored context would throw NullPointerException.
        this.exceptions = Collections.synchronizedList(new LinkedList<>());
    }
}
