/*
 * Immutable outcome record holding success or error, an error message and stack text, built
 * through a chained builder; any field left unset stays null.
 */
package ats.util.result;

public class BinaryDespResult {

    public final BinaryResult result;
    public final String errorMessage;
    public final String curStackInfo; //当前栈的信息

    /**
     * Copies the builder's current values, so the builder can keep changing or build again without
     * affecting this instance.
     */
    public BinaryDespResult(Builder builder) {
        result = builder.result;
        errorMessage = builder.errorMessage;
        curStackInfo = builder.curStackInfo;
    }

    public static class Builder {
        private BinaryResult result;
        private String errorMessage;
        private String curStackInfo; //当前栈的信息

        public Builder() {
        }

        public Builder setResult(BinaryResult inputResult) {
            this.result = inputResult;
            return this;
        }

        public Builder setErrorMessage(String inputErrorMessage) {
            this.errorMessage = inputErrorMessage;
            return this;
        }

        public Builder setCurStackInfo(String inputCurStackInfo) {
            this.curStackInfo = inputCurStackInfo;
            return this;
        }

        public BinaryDespResult build() {
            return new BinaryDespResult(this);
        }
    }

    @Override
    public String toString() {
        // Null text fields print as 'null' inside the quotes, e.g. {result=ERROR,
        // errorMessage='null', curStackInfo='null'}.
        final StringBuilder sb = new StringBuilder("{");
        sb.append("result=").append(result);
        sb.append(", errorMessage='").append(errorMessage).append('\'');
        sb.append(", curStackInfo='").append(curStackInfo).append('\'');
        sb.append("}");
        return sb.toString();
    }
}
