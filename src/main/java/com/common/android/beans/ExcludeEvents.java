/*
 * Gson builds this through the implicit no-arg constructor, so a document without the key leaves
 * an empty list, not null.
 */
package com.common.android.beans;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Event names not sent to Firebase: {"exclude_events": ["name", ...]}.
 */
public class ExcludeEvents {
    @SerializedName("exclude_events")
    public List<String> mExcludeEvents = new ArrayList<>();
}
