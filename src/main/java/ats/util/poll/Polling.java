/*
 * Periodic callback that PollService invokes with its component on every timer tick.
 */
package ats.util.poll;

/*
*  轮询单元，用户需要实现之，随后加入ats.util.poll.PollService
* */

public interface Polling<COM> {

    void call(COM atsComp);
}
