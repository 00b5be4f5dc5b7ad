package com.common.android.beans;

import java.util.HashMap;

/**
 * The "main_app_urls" section of the remote config, kept whole as JSON name/value pairs.
 */
public class MainAppUrls extends HashMap<String, Object> {
}
