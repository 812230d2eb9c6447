// Stand-in for the classroom module's room session state (not served).
package com.zalnotra.room;

public class RoomSession {
    /** True between the class's begin and its dismissal. */
    public static boolean isClassBegin;
}
