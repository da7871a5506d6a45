/*
 * Static string helpers. Emptiness and equality checks go to commons-lang3 StringUtils. The others
 * join arrays, swap empty text for a blank, number names from a shared counter, measure length,
 * slice pages and shorten class names.
 */
package ats.util.string;

import org.apache.commons.lang3.StringUtils;

public final class StringProvider {
    private static final String ONE_BLANK_STRING = " ";
    /**
     * Only seqIncrease changes this, under the class lock, so each generated name gets a distinct
     * number counting from 1.
     */
    private static long seq = 0;

    //original utility class
    private StringProvider() {}


    /*
     * 字符串相关的方法
     * 使用org.apache.commons.lang3.StringUtils处理
     * */

    /* 判断一个字符串是否为空, 如果为null或者””均返回true，包含空白字符的字符串(” ”) 返回false */
    public static boolean isEmpty(String in) {
        return StringUtils.isEmpty(in);
    }

    /* 比较两个字符串是否相等，两个null视为相等 */
    public static boolean equals(String left, String right) {
        return StringUtils.equals(left, right);
    }

    /* 如果in是empty(null 或者 ”")，就返回一个" "空白字符串，否则直接返回in */
    public static String protectEmpty(String in) {
        if (StringUtils.isEmpty(in)) {
            return ONE_BLANK_STRING;
        }
        return in;
    }

    /* 将输入字符串数组按照输入分隔符token拼接成一个字符串返回 */
    public static String join(String token, String[] strs) {
        // The token goes only between elements, e.g. join(",", {"a","b","c"}) gives "a,b,c". An
        // empty array gives "", and null elements appear as "null".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < strs.length; i++) {
            if (i == strs.length - 1) {
                sb.append(strs[i]);
            } else {
                sb.append(strs[i]).append(token);
            }
        }
        return new String(sb);
    }

    public static String getDynamicString(String prefix, long inputSeq) {
        return prefix + inputSeq;
    }

    /**
     * Draws the next counter value, so the first call with "job" yields "job1".
     */
    public static String getDynamicString(String prefix) {
        return getDynamicString(prefix, seqIncrease());
    }

    private static synchronized long seqIncrease() {
        return ++seq;
    }

    public static String stringCat(String str1, String str2) {
        return str1 + str2;
    }

    public static long getLength(String string) {
        if(StringUtils.isEmpty(string)){
            return 0l;
        }
        return string.length();
    }


    /**
     * Pages are 1-based. For "abcdefgh" with pageLine 3, page 2 gives "def" (start 3, end 6) and
     * page 3 gives "gh" with its end clipped to 8. Page 4 gives null because its start of 9 is
     * past the end.
     */
    public static String subString(Integer pageNum, Integer pageLine, String string){
        if(pageNum==null || pageLine==null){
            return string;
        }

        if(pageNum<1|| pageLine<1){
            return null;
        }
        if((pageNum-1)*pageLine>= string.length()){
            return null;
        }

        int start = (pageNum-1)*pageLine;
        int end   = ((pageNum)*pageLine<string.length())?(pageNum)*pageLine:string.length();

        return string.substring(start,end);
    }

    public  static String getShortClassName(String className){
        if(className==null){
            return null;
        }
        // Splits on literal dots, so "a.b.C" gives "C". A string made only of dots splits to an
        // empty array and is returned unchanged.
        String[] spilts = className.split("\\.");
        if(spilts.length==0){
            return className;
        }
        return spilts[spilts.length - 1];
    }
}
