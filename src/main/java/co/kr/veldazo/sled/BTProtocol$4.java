/*
 * Rewrites a BTProtocol's channel table on its own thread, enabling only the channels named by
 * getHoppingChannels. It sets the shared firmwareUpdating flag and posts handler message 21, then
 * runs setRegionForHoppingChannels. A nonzero result clears the flag and posts 22 with -1. On
 * success it fills 50 three-entry OEM blocks from entry 188, writes the region index to entry 172,
 * reads OEM setting 11, clears the flag and posts 22 with 0.
 */
package co.kr.veldazo.sled;

final class BTProtocol$4 extends Thread {
   BTProtocol$4(BTProtocol protocol) {
      this.protocol = protocol;
   }

   private BTProtocol protocol;

   @Override
   public final void run() {
      this.protocol.firmwareUpdating = true;
      this.protocol.sendMessageToHandler(0, 21, 0, null);
      int result = this.protocol.setRegionForHoppingChannels();
      if(result != 0) {
         Logger.log(0, true, BTProtocol.TAG, "Region setting error nResult = " + result);
         this.protocol.firmwareUpdating = false;
         this.protocol.sendMessageToHandler(0, 22, -1, null);
      } else {
         int regionIndex = this.protocol.sledProtocol.getRegionIndex();
         int channelConfig;
         // One configuration word serves every enabled channel, chosen only by whether
         // getRfCommandType returns 1 for the region.
         if(this.protocol.getRfCommandType(regionIndex) == 1) {
            channelConfig = 336003840;
         } else {
            channelConfig = 336003328;
         }

         // Entry 172 holds 250 during the rewrite and gets the region index only after the loop.
         this.protocol.writeOemData((short)172, 250);

         // Each channel uses three OEM entries from 188 on; only listed hopping channels are enabled.
         for(int channel = 0; channel < 50; ++channel) {
            if(channel < this.protocol.sledProtocol.getChannelCount()) {
               // Every channel below getChannelCount is first marked state 1. It is raised to 3
               // below only if it appears in the hopping list.
               this.protocol.writeOemData((short)(channel * 3 + 188), 1);
               int[] hoppingChannels = this.protocol.sledProtocol.getHoppingChannels();
               boolean found = false;
               int index = 0;

               // A linear search that stops at the first match, so duplicates in the list are
               // harmless. Listed values at or above getChannelCount are never looked up.
               while(!found && index < hoppingChannels.length) {
                  if(channel == hoppingChannels[index]) {
                     found = true;
                  } else {
                     ++index;
                  }
               }

               if(found) {
                  this.protocol.writeOemData((short)(channel * 3 + 188), 3);
                  int frequency;
                  if(regionIndex == 5) {
                     if(channel >= 10) {
                        // The frequency is computed from the channel index itself, not from a slot
                        // table. For example, spacing 2 and channel 12 give 2 * 2 + 3661 = 3665 in
                        // the low 16 bits, with getBaseHigh in the high 16.
                        frequency = this.protocol.sledProtocol.getChannelSpacing() * (channel - 10) + 3661 | this.protocol.sledProtocol.getBaseHigh() << 16;
                     } else {
                        frequency = this.protocol.sledProtocol.getBaseLow() + this.protocol.sledProtocol.getChannelSpacing() * channel | this.protocol.sledProtocol.getBaseHigh() << 16;
                     }
                  } else if(regionIndex != 13 && regionIndex != 14) {
                     // For example, base low 100, spacing 4 and channel 3 give a low half of 112.
                     frequency = this.protocol.sledProtocol.getBaseLow() + this.protocol.sledProtocol.getChannelSpacing() * channel | this.protocol.sledProtocol.getBaseHigh() << 16;
                  } else if(channel < 3) {
                     if(channel == 0) {
                        frequency = this.protocol.sledProtocol.getBaseLow() | this.protocol.sledProtocol.getBaseHigh() << 16;
                     } else if(channel == 1) {
                        frequency = this.protocol.sledProtocol.getBaseHigh() << 16 | 0x23dc;
                     } else if(channel == 2) {
                        frequency = this.protocol.sledProtocol.getBaseHigh() << 16 | 0x23e8;
                     } else {
                        frequency = 3;
                     }
                  } else {
                     // Channels from 3 up count on from 9204: spacing 12 and channel 5 give 9228.
                     frequency = 9204 + (this.protocol.sledProtocol.getChannelSpacing() * (channel - 3)) | this.protocol.sledProtocol.getBaseHigh() << 16;
                  }

                  this.protocol.writeOemData((short)(channel * 3 + 189), frequency);
                  this.protocol.writeOemData((short)(channel * 3 + 190), channelConfig);
               }
            } else {
               // Channels past getChannelCount get state 1 only. Their frequency and configuration
               // entries are not written.
               this.protocol.writeOemData((short)(channel * 3 + 188), 1);
            }
         }

         this.protocol.writeOemData((short)172, this.protocol.sledProtocol.getRegionIndex());
         this.protocol.getOemSetting(11);
         this.protocol.firmwareUpdating = false;
         this.protocol.sendMessageToHandler(0, 22, 0, null);
      }
   }
}
