/*
 * Delivers a fixed boolean to a channel result when run; CorePingTask posts one to the UI thread
 * with its start outcome.
 */
package app.vpn;

import reply.ChannelResult;

public final class ResultPoster implements Runnable {
   public final ChannelResult result;
   public final boolean success;

   public ResultPoster(ChannelResult result, boolean success) {
      this.result = result;
      this.success = success;
   }

   @Override
   public final void run() {
      Boolean value = this.success;
      this.result.success(value);
   }
}
