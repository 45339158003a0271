package support;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import org.robolectric.RuntimeEnvironment;

/** Installs Google Play services on the device, as the Play services stand-in looks for it. */
public final class PlayServices {
    private PlayServices() {
    }

    public static void install() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
    }
}
