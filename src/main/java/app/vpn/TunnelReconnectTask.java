/*
 * Restarts the tunnel: stops it, pauses 600 ms, then starts it again with the stored
 * configuration, an empty label and the service's vpnConfig, unless service.config has become null
 * meanwhile.
 */
package app.vpn;

import ir.telnetec.smyle.smyle_mobile.SmyleVpnService;

import outcome.VoidValue;
import work.BackgroundWork;

public final class TunnelReconnectTask implements BackgroundWork {
   public final SmyleVpnService service;
   public final String configJson;

   public TunnelReconnectTask(SmyleVpnService service, String configJson) {
      this.service = service;
      this.configJson = configJson;
   }

   @Override
   public final Object perform() {
      SmyleVpnService service = this.service;
      String configJson = this.configJson;
      service.stopTunnel();
      // An interrupted pause is ignored and the restart check still runs.
      try {
         Thread.sleep(600L);
      } catch (Throwable ignored) {
      }
      if (service.config != null) {
         service.startTunnel(configJson, "", service.vpnConfig);
      }
      return VoidValue.INSTANCE;
   }
}
