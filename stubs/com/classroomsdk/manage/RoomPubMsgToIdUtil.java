// Stand-in for the classroom SDK's message addressing (not served): the receiver ids
// the room service understands.
package com.classroomsdk.manage;

public class RoomPubMsgToIdUtil {
    private static final RoomPubMsgToIdUtil instance = new RoomPubMsgToIdUtil();

    public static RoomPubMsgToIdUtil getInstance() {
        return instance;
    }

    /** Everyone in the room except the auditors. */
    public String getToExauditor() {
        return "__allExceptAuditor";
    }
}
