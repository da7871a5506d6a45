/*
 * Gives each job unit an identity made of a random UUID and a sequence number shared across the
 * class. Both values are fixed when the object is constructed, and equality and hashing depend on
 * both.
 */
package ats.util.job;

import java.io.Serializable;
import java.util.UUID;

/**
 * 任务单元的唯一识别标识符。
 */
public final class JobID implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final int PRIME = 31, BIT32 = 32;

    /**
     * The counter behind every JobID in this class. It is read and bumped only inside the
     * synchronized seqCreate, so concurrent constructions each get a distinct, increasing value
     * starting at 1.
     */
    private static long seqDev = 0;

    private final static synchronized long seqCreate() {
        return ++seqDev;
    }

    private final UUID uuid = UUID.randomUUID();

    private final long seq = seqCreate();

    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof JobID)) {
            return false;
        }
        final JobID jobID = (JobID) object;
        if (seq != jobID.seq) {
            return false;
        }
        return uuid.equals(jobID.uuid);
    }

    @Override
    public int hashCode() {
        int result = uuid.hashCode();
        // Folds the 64-bit seq into 32 bits by XOR of its high and low halves (seq 5 contributes
        // 5), then mixes that with the UUID hash using 31.
        result = PRIME * result + (int) (seq ^ (seq >>> BIT32));
        return result;
    }

    @Override
    public String toString() {
        return "JobID(uuid=" + this.getUuid() + ", seq=" + this.getSeq() + ")";
    }

    /**
     * 任务单元的唯一标识。
     *
     * @return 任务单元的唯一标识。
     */
    public UUID getUuid() {
        return uuid;
    }

    public long getSeq() {
        return seq;
    }

}
