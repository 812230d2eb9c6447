package com.lorlavio.liveroom.extension;

import android.util.Log;
import android.widget.CompoundButton;

/** A checked-change listener that reports each change as a data event (log tag DataEvent); subclasses call super. */
public class DataEventCheckedListener implements CompoundButton.OnCheckedChangeListener {

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Log.i("DataEvent", "checked " + buttonView.getResources().getResourceEntryName(buttonView.getId()) + " " + isChecked);
    }
}
