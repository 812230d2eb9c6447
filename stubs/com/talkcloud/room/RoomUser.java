// Stand-in for the live classroom SDK's room user (not served): who I am in the room
// and whether my camera and microphone are on.
package com.talkcloud.room;

public class RoomUser {
    private final String peerId;
    private final String nickName;
    private final int role;
    private boolean hasVideo;
    private boolean hasAudio;

    public RoomUser(String peerId, String nickName, int role) {
        this.peerId = peerId;
        this.nickName = nickName;
        this.role = role;
    }

    public String getPeerId() {
        return peerId;
    }

    public String getNickName() {
        return nickName;
    }

    public int getRole() {
        return role;
    }

    public void setHasVideo(boolean hasVideo) {
        this.hasVideo = hasVideo;
    }

    public void setHasAudio(boolean hasAudio) {
        this.hasAudio = hasAudio;
    }

    @Override
    public String toString() {
        return peerId + " (" + nickName + ", role " + role + ") video=" + hasVideo + " audio=" + hasAudio;
    }
}
