/*
 * Holds the Ats context object handed to message callbacks. It is assembled through the nested
 * Builder with newBuilder(), ats(...) and build().
 */
package ats.message;

import ats.Ats;

public class MessageInput {

    /**
     * 各业务对象的上下文关系管理类
     */
    private final Ats ats;

    /**
     *
     * @param builder builder
     */
    public MessageInput(Builder builder) {
        // Takes the builder's value once, so later builder calls do not affect this input; if
        // ats() was never called the field is null.
        this.ats = builder.atsVal;
    }

    /**
     * newBuilder
     * @return builder
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    public Ats getAts() {
        return ats;
    }

    /**
     * MessageInput Builder
     */
    public static final class Builder {
        /** 变量 ats */
        private Ats atsVal;

        public Builder() {
        }

        /**
         * ats
         *
         * @param val
         * @return builder
         */
        public Builder ats(Ats val) {
            atsVal = val;
            return this;
        }

        public MessageInput build() {
            return new MessageInput(this);
        }
    }
}
