/*
 * Robolectric shadow whose nativePayForProductResult only appends "err:productId" (for example
 * "1:gift1") to a static list. The list lives across tests, so PopfarmTest clears it after each
 * one.
 */
package mobi.welnedor.tests;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.exten.PSAppUtils;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Records the calls that reach the game's native side. */
@Implements(PSAppUtils.class)
public class ShadowPSAppUtils {
	public static final List<String> nativeCalls = new ArrayList<String>();

	@Implementation
	protected static void nativePayForProductResult(int err, String aPid) {
		nativeCalls.add(err + ":" + aPid);
	}
}
