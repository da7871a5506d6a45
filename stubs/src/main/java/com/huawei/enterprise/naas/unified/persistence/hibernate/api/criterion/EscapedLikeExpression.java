/*
 * Stand-in for the platform persistence layer com.huawei.enterprise.naas.unified.persistence; it is not that layer.
 * Only the members this project calls are here.
 */
package com.huawei.enterprise.naas.unified.persistence.hibernate.api.criterion;

import org.hibernate.criterion.LikeExpression;
import org.hibernate.criterion.MatchMode;

/**
 * A Hibernate like expression with the given escape character.
 */
public class EscapedLikeExpression extends LikeExpression {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param propertyName the property
     * @param value        the value, its wildcards escaped with escapeChar
     * @param matchMode    where the value may match
     * @param escapeChar   the escape character
     * @param ignoreCase   whether case is ignored
     */
    public EscapedLikeExpression(String propertyName, String value, MatchMode matchMode, char escapeChar,
        boolean ignoreCase) {
        super(propertyName, value, matchMode, escapeChar, ignoreCase);
    }
}
