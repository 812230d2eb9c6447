// Stand-in for the classroom module's join answer (not served): the status of a join, 0 when
// entered, 4007 when the room does not exist.
package com.zalnotra.interfaces;

public interface JoinmeetingCallBack {
    void callBack(int status);
}
