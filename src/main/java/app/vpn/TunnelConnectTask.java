/*
 * Background work that waits up to five seconds for the local inbound port to accept loopback
 * connections, then checks tunnel connectivity through SmyleVpnService.verifyConnectivity,
 * retrying once after 800 ms. It then calls service.connect with the label, but only while the
 * service's config still equals the configuration this task was created for. A port that never
 * opens is logged and does not stop the verification or the connect.
 */
package app.vpn;

import android.util.Log;

import ir.telnetec.smyle.smyle_mobile.SmyleVpnService;

import java.net.InetSocketAddress;
import java.net.Socket;

import checks.Checks;
import outcome.SocketUtils;
import outcome.VoidValue;
import work.BackgroundWork;

public final class TunnelConnectTask implements BackgroundWork {
   public final SmyleVpnService service;
   public final Integer port;
   public final String configJson;
   public final String label;

   public TunnelConnectTask(SmyleVpnService service, Integer port, String configJson, String label) {
      this.service = service;
      this.port = port;
      this.configJson = configJson;
      this.label = label;
   }

   @Override
   public final Object perform() {
      SmyleVpnService service = this.service;
      Integer port = this.port;
      String configJson = this.configJson;
      String label = this.label;
      // Unboxing here means a null port throws NullPointerException before any waiting starts.
      int portNumber = port;
      // Wait until the local inbound port accepts connections
      long deadline = System.currentTimeMillis() + 5000L;
      waitForPort:
      while (true) {
         // Each round is a 200 ms connect attempt plus a 60 ms pause; a timeout or an interrupt
         // during the pause only logs and moves on to verification.
         if (System.currentTimeMillis() < deadline) {
            retry: {
               Socket socket;
               try {
                  socket = new Socket();
               } catch (Exception ignored) {
                  break retry;
               }
               try {
                  socket.connect(new InetSocketAddress("127.0.0.1", portNumber), 200);
               } catch (Throwable connectError) {
                  try {
                     SocketUtils.closeWithCause(socket, connectError);
                     throw connectError;
                  } catch (Exception ignored) {
                     break retry;
                  }
               }
               try {
                  socket.close();
                  break waitForPort;
               } catch (Exception ignored) {
                  // retry after a short pause
               }
            }
            try {
               Thread.sleep(60L);
               continue;
            } catch (InterruptedException ignored) {
            }
         }
         Log.w("SmyleVpnService", "verify-in did not open :" + port + " in time");
         break;
      }
      // Example: if the first check fails, the second runs about 800 ms later, and its answer
      // alone decides whether the warning below is logged.
      boolean responded = SmyleVpnService.verifyConnectivity(service, port);
      if (!responded) {
         try {
            Thread.sleep(800L);
         } catch (Throwable ignored) {
         }
         responded = SmyleVpnService.verifyConnectivity(service, port);
      }
      // When service.config no longer equals configJson, another connection replaced this one
      // while the task waited, and nothing is done.
      if (Checks.areEqual(service.config, configJson)) {
         if (!responded) {
            Log.w("SmyleVpnService", "tunnel verification could not confirm a response; connecting anyway");
         }
         service.connect(label);
      }
      return VoidValue.INSTANCE;
   }
}
