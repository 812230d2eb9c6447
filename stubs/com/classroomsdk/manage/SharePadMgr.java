// Stand-in for the classroom SDK's small whiteboard state (not served).
package com.classroomsdk.manage;

public class SharePadMgr {
    /** True while the teacher has collected (recycled) the small whiteboard. */
    public static boolean isRecycle;
}
