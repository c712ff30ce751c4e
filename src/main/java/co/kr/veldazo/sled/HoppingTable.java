package co.kr.veldazo.sled;

/**
 * The channel plan of one region, written into the RF module's OEM table by the hopping-table
 * threads. A channel frequency is (baseLow + spacing x slot) x baseHigh kHz: baseLow and spacing
 * count steps of baseHigh kHz. Brazil (5) has a second band from step 3661, Japan (13, 14) three
 * fixed channels before step 9204.
 */
class HoppingTable {
   // step in kHz (base high), first step (base low), spacing in steps, channel count; by region
   // index KOREA (0) to NICARAGUA (35)
   private static final int[][] REGIONS = {
         {100, 9173, 6, 6}, {100, 8657, 6, 4}, {250, 3611, 2, 50}, {250, 3681, 2, 10},
         {250, 3701, 2, 4}, {250, 3611, 2, 35}, {250, 3697, 2, 4}, {125, 7361, 2, 16},
         {250, 3681, 2, 8}, {100, 8657, 6, 3}, {250, 3693, 2, 4}, {100, 8657, 6, 4},
         {250, 3665, 2, 3}, {100, 9168, 2, 9}, {100, 9168, 2, 6}, {100, 8657, 6, 4},
         {250, 3677, 2, 8}, {100, 8657, 6, 3}, {250, 3685, 2, 10}, {100, 8657, 6, 4},
         {250, 3661, 2, 24}, {250, 3673, 2, 4}, {250, 3681, 2, 8}, {250, 3665, 2, 16},
         {250, 3689, 2, 12}, {250, 3681, 2, 8}, {250, 3661, 2, 24}, {250, 3685, 2, 10},
         {250, 3681, 2, 8}, {100, 8661, 6, 4}, {100, 8716, 6, 4}, {100, 8657, 6, 4},
         {250, 3665, 2, 24}, {250, 3661, 2, 24}, {250, 3681, 2, 8}, {250, 3661, 2, 24}};

   private final int regionIndex;
   private final int[] hoppingChannels;
   private final int[] slots;

   /**
    * hoppingChannels lists the channels to enable, or null for all of them. The hop order visits
    * the slots with a stride coprime to the channel count, so neighbouring hops lie apart.
    */
   HoppingTable(int regionIndex, int[] hoppingChannels) {
      this.regionIndex = regionIndex;
      this.hoppingChannels = hoppingChannels;
      int count = isValidRegion(regionIndex) ? REGIONS[regionIndex][3] : 0;
      int stride = 1;
      for(int s = count / 2 + 1; s > 1; --s) {
         if(gcd(s, count) == 1) {
            stride = s;
            break;
         }
      }
      slots = new int[count];
      for(int c = 0; c < count; ++c) {
         slots[c] = c * stride % count;
      }
   }

   private static int gcd(int a, int b) {
      return b == 0 ? a : gcd(b, a % b);
   }

   static boolean isValidRegion(int regionIndex) {
      return regionIndex >= 0 && regionIndex < REGIONS.length;
   }

   static int channelCountOf(int regionIndex) {
      return isValidRegion(regionIndex) ? REGIONS[regionIndex][3] : 0;
   }

   int getRegionIndex() {
      return regionIndex;
   }

   int getChannelCount() {
      return slots.length;
   }

   int getChannelSlot(int channel) {
      return slots[channel];
   }

   int getChannelSpacing() {
      return REGIONS[regionIndex][2];
   }

   int getBaseLow() {
      return REGIONS[regionIndex][1];
   }

   int getBaseHigh() {
      return REGIONS[regionIndex][0];
   }

   int[] getHoppingChannels() {
      return hoppingChannels;
   }
}
