package com.cyratra.android.monitor;

import java.io.Serializable;

/**
 * A change the monitor app asks the SDK to apply, sent in its feature set keyed by feature number.
 */
public abstract class SdkFeature implements Serializable {
}
