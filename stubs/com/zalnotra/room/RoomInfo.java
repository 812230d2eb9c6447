// Stand-in for the classroom module's room information (not served): the room's course file size
// limit in MB, set by the system property talkcloud.coursemaxsize (20 by default).
package com.zalnotra.room;

public class RoomInfo {
    private static final RoomInfo instance = new RoomInfo();

    public static RoomInfo getInstance() {
        return instance;
    }

    public int getCoursemaxsize() {
        return Integer.getInteger("talkcloud.coursemaxsize", 20);
    }
}
