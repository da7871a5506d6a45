package ats.work;

import ats.util.logger.LoggerProvider;

import org.slf4j.Logger;

/**
 * The service worker.<br>
 * 
 * @param <COM>: Manager of Communicate
 * @param <CONTEXT>: Context type
 */
public class Work<COM, CONTEXT> {

    private static final Logger LOGGER = LoggerProvider.getClassLogger(Work.class);

    /**
     * work ID<br>
     * each module has it.<br>
     */
    private final String id;

    /** a callable service */
    private final Process<COM, CONTEXT> process;

    /** context */
    private final CONTEXT context;

    /**
     * Constructor
     * 
     * @param id
     * @param process
     * @param context
     */
    public Work(String id, Process<COM, CONTEXT> process, CONTEXT context) {
        this.id = id;
        this.process = process;
        this.context = context;
    }

    /**
     * run work.<br>
     * 
     * @param comManager: manager of communicate
     */
    public void run(COM comManager) {

        // A null process makes this a no-op. Flow still dequeues the work and counts its time.
        if (null != process) {
            // These debug lines mark entry and exit with the id, as "id{" and "}id", so the two
            // can be matched in the log.
            LOGGER.debug("{}{", id);

            process.run(comManager, context);

            LOGGER.debug("}{}", id);
        }
    }

    /**
     * Getter of ID.
     * 
     * @return ID
     */
    public String getId() {
        return id;
    }
}
