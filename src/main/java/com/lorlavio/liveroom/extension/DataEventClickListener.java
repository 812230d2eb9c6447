package com.lorlavio.liveroom.extension;

import android.util.Log;
import android.view.View;

/** A deduplicating click listener that also reports each tap as a data event (log tag DataEvent). */
public abstract class DataEventClickListener extends DeduplicateClickListener {

    @Override
    public void onClick(View v) {
        Log.i("DataEvent", "click " + v.getResources().getResourceEntryName(v.getId()));
        super.onClick(v);
    }
}
