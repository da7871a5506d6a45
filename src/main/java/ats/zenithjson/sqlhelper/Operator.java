/*
 * Lists comparison operators for SQL conditions; toString returns the symbol, so concatenating EQ
 * yields "=" rather than "EQ".
 */
package ats.zenithjson.sqlhelper;

/**
 * 查询条件的比较操作符，拼接进SQL时输出其符号
 */
public enum Operator {
    /**
     * 等于
     */
    EQ("=");

    private final String symbol;

    Operator(String symbol) {
        this.symbol = symbol;
    }

    /**
     * 操作符的SQL符号
     *
     * @return SQL符号
     */
    @Override
    public String toString() {
        return symbol;
    }
}
