package ats.work;

/**
 * work procedure<br>
 * This is an interface of procedure.<br>
 * It provides a procedure call interface for work.<br>
 * And it has 2 parameters<br>
 * 1st parameter:special object<br>
 * 2nd parameter:request context<br>
 * 
 * @param <COM>: Manager of Communicate
 * @param <CONTEXT>: Context type
 */
public interface Process<COM, CONTEXT> {

    /**
     * work procedure.<br>
     * 
     * @param comManager: communicate manager
     * @param context
     */
    void run(COM comManager, CONTEXT context);
}
