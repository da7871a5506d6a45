/*
 * Holds one SelfMsgReflect that is created with the object and never replaced, so getReflect
 * always returns that same instance.
 */
package ats;

import ats.message.SelfMsgReflect;

/**
 * ats组件上下文，持有自消息反射器，随MessageInput传给消息处理者
 */
public class Ats {

    private final SelfMsgReflect reflect = new SelfMsgReflect();

    /**
     * 获取自消息反射器
     *
     * @return SelfMsgReflect
     */
    public SelfMsgReflect getReflect() {
        return reflect;
    }
}
