/*
 * Mutable pair of a success/error outcome and a flow result that says whether processing finished,
 * must continue or stops.
 */
package ats.util.result;

public class BinaryFlowResult {
    private BinaryResult binaryResult;
    private FlowResult flowResult;

    public BinaryFlowResult(BinaryResult binaryResult, FlowResult flowResult) {
        this.binaryResult = binaryResult;
        this.flowResult = flowResult;
    }

    @Override
    public String toString() {
        // Reads through the getters, giving e.g. BinaryFlowResult(binaryResult=SUCCESS,
        // flowResult=FINISH); null fields print as null.
        return "BinaryFlowResult(binaryResult=" + this.getBinaryResult() + ", flowResult=" + this.getFlowResult() + ")";
    }

    public BinaryResult getBinaryResult() {
        return this.binaryResult;
    }

    public FlowResult getFlowResult() {
        return this.flowResult;
    }

    public void setBinaryResult(BinaryResult binaryResult) {
        this.binaryResult = binaryResult;
    }

    public void setFlowResult(FlowResult flowResult) {
        this.flowResult = flowResult;
    }
}
