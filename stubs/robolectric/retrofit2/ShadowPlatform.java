/*
 * Stand-in for the Android host's side of Retrofit. Retrofit picks its Android platform (replies
 * delivered on the main thread) only on a VM named "Dalvik"; under Robolectric the VM is the JVM,
 * so the app's callbacks would run on OkHttp threads and touch views there. This makes Retrofit
 * take its own Android platform, as on the tablet.
 */
package retrofit2;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Platform.class, isInAndroidSdk = false)
public class ShadowPlatform {

    @Implementation
    protected static Platform findPlatform() {
        return new Platform.Android();
    }
}
