package io.dcloud.common.DHInterface;

import android.content.Context;

/**
 * Stand-in for the web-app host's plug-in base class (the host is not served by any registry).
 * The host creates each feature and hands it the application context before calling its methods.
 */
public class StandardFeature {
	public Context mApplicationContext;
}
