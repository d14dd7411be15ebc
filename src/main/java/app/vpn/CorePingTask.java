/*
 * Starts the shared Xray core from a ping configuration on a worker thread, optionally waits until
 * the core listens on a local port, and reports true or false to the channel result. The whole
 * stop, start and wait sequence holds the lock on XrayBridge.INSTANCE, so two ping tasks never
 * interleave their steps. The outcome goes to ResultPoster on the activity's UI thread once the
 * lock is released.
 */
package app.vpn;

import android.app.Activity;
import android.util.Log;

import ir.telnetec.smyle.smyle_mobile.MainActivity;

import java.net.InetSocketAddress;
import java.net.Socket;

import outcome.SocketUtils;
import reply.ChannelResult;

public final class CorePingTask implements Runnable {
   public final String configJson;
   public final int readyPort;
   public final MainActivity activity;
   public final ChannelResult result;

   public CorePingTask(String configJson, int readyPort, MainActivity activity, ChannelResult result) {
      this.configJson = configJson;
      this.readyPort = readyPort;
      this.activity = activity;
      this.result = result;
   }

   @Override
   public final void run() {
      String configJson = this.configJson;
      int readyPort = this.readyPort;
      Activity activity = this.activity;
      ChannelResult result = this.result;
      XrayBridge core = XrayBridge.INSTANCE;
      boolean started;
      // Any early exit from this labeled block leaves started false; only reaching the end of the
      // synchronized section sets it true.
      attempt: {
         synchronized (core) {
            // Any core left running by an earlier start is stopped before this configuration is
            // loaded.
            core.stop();
            started = false;
            try {
               XrayBridge.runFromJson(configJson);
            } catch (Exception e) {
               Log.w("XrayPing", "ping core failed to start: " + e.getMessage());
               // A start failure is only logged; the reply is false and the running flag is left
               // as it was.
               break attempt;
            }
            XrayBridge.running = true;
            // A readyPort of zero or less skips the wait and reports true as soon as runFromJson
            // returns.
            if (readyPort > 0) {
               // Wait until the core accepts connections on the ready port
               long deadline = System.currentTimeMillis() + 3000L;
               waitForPort:
               while (true) {
                  // Each round tries a loopback connect with a 200 ms timeout and then pauses 60
                  // ms, so when connects time out fully the 3000 ms budget allows about 11 rounds
                  // (3000 / 260).
                  if (System.currentTimeMillis() < deadline) {
                     retry: {
                        Socket socket;
                        try {
                           socket = new Socket();
                        } catch (Exception ignored) {
                           break retry;
                        }
                        try {
                           socket.connect(new InetSocketAddress("127.0.0.1", readyPort), 200);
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
                     // An interrupt during the pause falls through to the timeout path below, so
                     // it also stops the core and replies false.
                     try {
                        Thread.sleep(60L);
                        continue;
                     } catch (InterruptedException ignored) {
                     }
                  }
                  Log.w("XrayPing", "ping core did not open :" + readyPort + " in time");
                  // On timeout the core is stopped again, so a core that never opened the port is
                  // not left running.
                  core.stop();
                  break attempt;
               }
            }
            started = true;
         }
      }
      activity.runOnUiThread(new ResultPoster(result, started));
   }
}
