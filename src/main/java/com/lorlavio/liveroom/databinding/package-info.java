/**
 * View bindings of the device check's layouts, written as the view binding generator writes them
 * (there is no Gradle build here to generate them): inflate, bind, getRoot and one field per id.
 */
package com.lorlavio.liveroom.databinding;
