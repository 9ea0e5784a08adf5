/*
 * Stand-in for Segment's event property map (see io.segment.android.Analytics).
 */
package io.segment.android.models;

import java.util.LinkedHashMap;

public class Props extends LinkedHashMap<String, Object> {
}
