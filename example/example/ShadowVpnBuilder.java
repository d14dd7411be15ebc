/*
 * A Robolectric shadow for VpnService.Builder, installed through the test's Config. The
 * String-address methods convert with InetAddress.getByName and call the builder's InetAddress
 * overloads. verifyApp fails with NameNotFoundException for a package the package manager lacks.
 * establish returns the read end of a fresh pipe. Builders stay real objects, so the app's other
 * settings run unchanged.
 */
package example;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.InetAddress;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The device's part of VpnService.Builder that Robolectric lacks: the String overloads go to the
 * InetAddress ones, the installed-package check asks the package manager, and establish() hands
 * back one end of a pipe as the tun, or null once the app no longer holds the VPN consent, as
 * Android does. Everything else the
 * app sets runs Android's own Builder code.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** The builder of the last tunnel established. */
    public static VpnService.Builder last;

    /**
     * The builder being shadowed; calls on it run Android's own code for the InetAddress
     * overloads.
     */
    @RealObject
    private VpnService.Builder real;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
        return real.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
        return real.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws IOException {
        return real.addDnsServer(InetAddress.getByName(address));
    }

    /** Android's check that the package is installed. */
    @Implementation
    protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        // The answer is discarded; only the exception for an unknown package matters.
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // prepare answers an intent while consent is missing; the consent step's
        // setPrepareResult(null) makes it answer null, letting the tunnel come up.
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
            return null;
        }
        // Recorded only for tunnels that came up, so a refused establish leaves the previous
        // builder in place.
        last = real;
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        // With the write end closed, reads from the tun see end of stream instead of blocking.
        pipe[1].close();
        return pipe[0];
    }
}
