package ats.sop.view;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Getter;
import lombok.ToString;

/**
 * Pairs a step id with the action classes to run for it. The constructors store the classes in
 * different ways. Varargs gives a fixed-size list backed by the array, and a class name is loaded
 * and must implement IAction. A single class is wrapped in a new ArrayList, and a list argument is
 * kept as given. Lombok generates the getters and toString.
 */
@ToString
@Getter
public class StepEntity implements Serializable {

    private static final long serialVersionUID = -1183149066712320984L;

    private final String id;

    private final List<Class<?>> actionClasses;


    /**
     * Arrays.asList returns a fixed-size list backed by the varargs array, so adding to
     * actionClasses later throws UnsupportedOperationException; the classes are not checked
     * against IAction here.
     */
    public StepEntity(String id, Class<?>... classes) {
        this.id = id;
        this.actionClasses = Arrays.asList(classes);
    }


    /**
     * The list is created first so the loaded class can be added to it; getAction throws
     * IllegalArgumentException for an unknown class or one that does not implement IAction.
     */
    public StepEntity(String id, String actorName) {
        this.actionClasses = new ArrayList<>();
        this.id = id;
        this.actionClasses.add(getAction(actorName));
    }

    public StepEntity(String id, Class<?> action) {
        this.actionClasses = new ArrayList<>();
        this.id = id;
        this.actionClasses.add(action);
    }

    /**
     * 获取action
     *
     * @param actionName action类名
     * @return action类
     */
    private static Class<?> getAction(String actionName) {
        try {
            // Class.forName loads and initializes the class with this class's loader, so static
            // initializers of the action run here.
            Class<?> action = Class.forName(actionName);
            if (!IAction.class.isAssignableFrom(action)) {
                throw new IllegalArgumentException(actionName + " is not implements RuleAction!");
            }
            return action;
        } catch (ClassNotFoundException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * 始终返回null
     *
     * @return null
     */
    public Class<?> getAction() {
        return null;
    }

    /**
     * The given list is kept by reference, so later changes by the caller show through
     * getActionClasses.
     */
    public StepEntity(String id, List<Class<?>> actionClasses) {
        this.id = id;
        this.actionClasses = actionClasses;
    }
}
