package com.pelnenix.util.analytics;

import java.util.HashMap;

/** Parameters of one tracked action, keyed by {@link TrackedParameterType} names. */
public class TrackedParameterMap extends HashMap<String, String> {
}
