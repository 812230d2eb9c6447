/*
 * Shared integer constants, declared as interface fields, which makes them implicitly public
 * static final.
 */
package com.fenlarix.tigoenglish.parent.constants;

public interface TkConstants {


    int SAME_IDENTITY = 1;

    int KICK_OUT = 0;

    // 下课
    int COURSE_END = 401;
    // 用户取消排课
    int COURSE_CANCEL = 402;
}
