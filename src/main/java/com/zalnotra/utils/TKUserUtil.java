package com.zalnotra.utils;

import com.talkcloud.room.RoomUser;
import com.talkcloud.room.TKRoomManager;

/**
 * The room's own user.
 */
public class TKUserUtil {

    /** The room role of a teacher. */
    public static final int ROLE_TEACHER = 0;

    public static RoomUser mySelf() {
        return TKRoomManager.getInstance().getMySelf();
    }

    public static boolean mySelf_isTeacher() {
        return mySelf().getRole() == ROLE_TEACHER;
    }
}
