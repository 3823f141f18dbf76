// Stand-in for the unavailable com.audio library: holds the last configuration map.
package com.audio.common;

import java.util.HashMap;
import java.util.Map;

public class AudioConfigurations {
	private static volatile Map<String, String> sConfig = new HashMap<String, String>();

	/** Replaces the whole configuration. */
	public static void configure(Map<String, String> config) {
		sConfig = new HashMap<String, String>(config);
	}

	public static boolean isShowAllResults() {
		return Boolean.parseBoolean(sConfig.get("显示所有结果"));
	}
}
