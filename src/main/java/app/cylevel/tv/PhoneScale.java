/*
 * Shrinks screen density on small phones so that layouts see a smallest width of at least 480 dp.
 * Televisions, unknown widths and screens that are already wide keep their configuration. A
 * smaller screen gets a copy of its configuration scaled by the width ratio.
 */
package app.cylevel.tv;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

final class PhoneScale {
	static final int TARGET_SMALLEST_WIDTH_DP = 480;

	private PhoneScale() {}

	static boolean television(Context context) {
		UiModeManager mode = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
		return mode != null && mode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
	}

	static Context wrap(Context context) {
		Configuration base = context.getResources().getConfiguration();
		float factor = factor(base.smallestScreenWidthDp, television(context));
		// A factor of 1 means no scaling, so the original context is returned.
		if (factor >= 1f) return context;
		Configuration scaled = new Configuration(base);
		// Example: a 360 dp screen gives a factor of 0.75, so 420 dpi becomes 315 dpi and 360 dp
		// becomes 480 dp; density never drops below 80.
		scaled.densityDpi = Math.max(80, Math.round(base.densityDpi * factor));
		scaled.screenWidthDp = Math.round(base.screenWidthDp / factor);
		scaled.screenHeightDp = Math.round(base.screenHeightDp / factor);
		scaled.smallestScreenWidthDp = Math.round(base.smallestScreenWidthDp / factor);
		return context.createConfigurationContext(scaled);
	}

	static float factor(int smallestWidthDp, boolean tv) {
		// A width of zero or less is unknown and is left unscaled, which also avoids a zero
		// factor.
		if (tv || smallestWidthDp <= 0 || smallestWidthDp >= TARGET_SMALLEST_WIDTH_DP) return 1f;
		return smallestWidthDp / (float) TARGET_SMALLEST_WIDTH_DP;
	}
}
