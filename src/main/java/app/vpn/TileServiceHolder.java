/*
 * Holds one final reference to a SmyleTileService and has no behavior.
 */
package app.vpn;

import ir.telnetec.smyle.smyle_mobile.SmyleTileService;

public final class TileServiceHolder {
   public final SmyleTileService tileService;

   public TileServiceHolder(SmyleTileService tileService) {
      this.tileService = tileService;
   }
}
