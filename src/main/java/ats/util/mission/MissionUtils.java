package ats.util.mission;

import org.quartz.CronExpression;

/**
 * Mission 相关工具箱。
 */
public final class MissionUtils {

	private MissionUtils() {
	}

    /**
     * cron 表达式合法性校验。
     *
     * @param exp
     *            cron 表达式字符串
     * @return 合法性标识
     */
    public static boolean cronExpressionIsValid(final String exp) {
        // Null is swapped for an empty string so the check never receives null.
        return CronExpression.isValidExpression(exp == null ? "" : exp);
    }
}
