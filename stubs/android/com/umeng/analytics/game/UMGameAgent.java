// Stand-in for the umeng analytics service, which is not rebuilt here: it records nothing.
package com.umeng.analytics.game;

import android.content.Context;

public class UMGameAgent {

	public static void onKillProcess(Context context) {
	}
}
