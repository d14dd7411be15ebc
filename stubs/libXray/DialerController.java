// Stand-in for libXray's controller type (libXray is a native library not on Maven Central).
package libXray;

/** Keeps a socket of the core's out of the VPN tunnel. */
public interface DialerController {
    boolean protectFd(long fd);
}
