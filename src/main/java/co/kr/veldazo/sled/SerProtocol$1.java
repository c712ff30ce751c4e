/*
 * Reprograms a SerProtocol's full channel table on a thread of its own. It sets the shared
 * firmwareUpdating flag and posts handler message 21, then runs setFrequencyHoppingTable. A
 * nonzero result clears the flag and posts 22 with -1. On success it writes 50 three-entry channel
 * blocks of OEM data from entry 188, puts the region index in entry 172, reads OEM setting 11,
 * clears the flag and posts 22 with 0.
 */
package co.kr.veldazo.sled;

final class SerProtocol$1 extends Thread {
   SerProtocol$1(SerProtocol protocol) {
      this.protocol = protocol;
   }

   private SerProtocol protocol;

   @Override
   public final void run() {
      this.protocol.firmwareUpdating = true;
      this.protocol.sendMessageToHandler(0, 21, 0, null);
      int result = this.protocol.setFrequencyHoppingTable();
      if(result != 0) {
         Logger.log(0, true, SerProtocol.TAG, "Region setting error nResult = " + result);
         this.protocol.firmwareUpdating = false;
         this.protocol.sendMessageToHandler(0, 22, -1, null);
      } else {
         int regionIndex = this.protocol.sledProtocol.getRegionIndex();
         int channelConfig;
         // One configuration word is written for every enabled channel, chosen by whether
         // getRegionChannelCount returns 1 for the region.
         if(this.protocol.getRegionChannelCount(regionIndex) == 1) {
            channelConfig = 336003840;
         } else {
            channelConfig = 336003328;
         }

         // Entry 172 holds 250 while the table is rewritten and gets the real region index only
         // after all 50 channels are written.
         this.protocol.writeOemData((short)172, 250);

         // Each channel uses three OEM entries from 188 on: state, frequency and configuration.
         for(int channel = 0; channel < 50; ++channel) {
            if(channel < this.protocol.sledProtocol.getChannelCount()) {
               this.protocol.writeOemData((short)(channel * 3 + 188), 3);
               int frequency;
               if(regionIndex == 5) {
                  if(this.protocol.sledProtocol.getChannelSlot(channel) >= 10) {
                     // The low 16 bits come from the slot and the high 16 from getBaseHigh. For
                     // example, spacing 2 and slot 12 give 2 * 2 + 3661 = 3665.
                     frequency = this.protocol.sledProtocol.getChannelSpacing() * (this.protocol.sledProtocol.getChannelSlot(channel) - 10) + 3661 | this.protocol.sledProtocol.getBaseHigh() << 16;
                  } else {
                     frequency = this.protocol.sledProtocol.getBaseLow() + this.protocol.sledProtocol.getChannelSpacing() * this.protocol.sledProtocol.getChannelSlot(channel) | this.protocol.sledProtocol.getBaseHigh() << 16;
                  }
               } else if(regionIndex != 13 && regionIndex != 14) {
                  // For most regions the low half is getBaseLow plus spacing times slot. For
                  // example, base low 100, spacing 4 and slot 3 give 112, ORed with getBaseHigh
                  // shifted left 16.
                  frequency = this.protocol.sledProtocol.getBaseLow() + this.protocol.sledProtocol.getChannelSpacing() * this.protocol.sledProtocol.getChannelSlot(channel) | this.protocol.sledProtocol.getBaseHigh() << 16;
               } else if(this.protocol.sledProtocol.getChannelSlot(channel) < 3) {
                  if(this.protocol.sledProtocol.getChannelSlot(channel) == 0) {
                     frequency = this.protocol.sledProtocol.getBaseLow() | this.protocol.sledProtocol.getBaseHigh() << 16;
                  } else if(this.protocol.sledProtocol.getChannelSlot(channel) == 1) {
                     frequency = this.protocol.sledProtocol.getBaseHigh() << 16 | 0x23dc;
                  } else if(this.protocol.sledProtocol.getChannelSlot(channel) == 2) {
                     frequency = this.protocol.sledProtocol.getBaseHigh() << 16 | 0x23e8;
                  } else {
                     // Any other slot below 3, that is, a negative one, yields the plain value 3
                     // with no high half.
                     frequency = 3;
                  }
               } else {
                  // Slots from 3 up count on from 9204: spacing 12 and slot 5 give 9228.
                  frequency = 9204 + (this.protocol.sledProtocol.getChannelSpacing() * (this.protocol.sledProtocol.getChannelSlot(channel) - 3)) | this.protocol.sledProtocol.getBaseHigh() << 16;
               }

               this.protocol.writeOemData((short)(channel * 3 + 189), frequency);
               this.protocol.writeOemData((short)(channel * 3 + 190), channelConfig);
            } else {
               // Channels past getChannelCount only get state 1. Their frequency and configuration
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
