/*
 * Holds up to eight selection criteria. Each one is a mask string, counted at four bits per
 * character, placed in a memory bank at an offset, plus an action code. makeCriteria and
 * addCriteria check their inputs in a fixed order and return 0 or the negative Result code of the
 * first check that fails. The stored start position is converted to bits, and
 * Criteria.getSelectStartPosByte converts it back. clone gives a copy whose list can grow on its
 * own while sharing the Criteria objects.
 */
package co.kr.veldazo.sled;

import java.util.ArrayList;

public class SelectionCriterias implements Cloneable {
   /**
    * Enforced by both add methods: a ninth add returns CRITERIA_COUNT_ERROR and leaves the list
    * unchanged.
    */
   public static final int CRITERIA_MAX_COUNT = 8;
   public static final int CRITERIA_MIN_COUNT = 1;
   public static final int MASK_MAX_SIZE = 64;
   private ArrayList<Criteria> criteriaList;

   public SelectionCriterias() {
      this.criteriaList = new ArrayList<>();
   }

   public ArrayList<Criteria> getCriteria() {
      return this.criteriaList;
   }

   /**
    * Checks run in this order: count, memory type 1 to 3, action 0 to 7, mask non-null with at
    * most 64 characters and an even length, start position, then bit length. The first failure
    * decides the returned code, and nothing is added on failure.
    */
   public int makeCriteria(int scMemType, String mask, int selectStartPos, int selectMaskLengthBit, int scActionType) {
      int result;
      if(this.criteriaList != null && this.criteriaList.size() < CRITERIA_MAX_COUNT) {
         if(scMemType <= 3 && scMemType > 0) {
            if(scActionType >= 0 && scActionType <= 7) {
               if(mask != null && mask.length() <= 64 && mask.length() % 2 == 0) {
                  // Start position and mask length are both counted in characters and must fit
                  // within 64 together, so a 4-character mask may start at 0 to 60.
                  if(selectStartPos >= 0 && selectStartPos <= 64 - mask.length()) {
                     Logger.log(3, true, "SelectionCriterias", "SelectionCriterias::scMemType= " + scMemType + " ,mask= " + mask + " ,selectStartPos= " + selectStartPos + " ,selectMaskLengthBit= " + selectMaskLengthBit + " ,scActionType= " + scActionType);
                     // The bit count may select only part of the mask, up to four bits per
                     // character: 0 to 16 for a 4-character mask.
                     if(selectMaskLengthBit >= 0 && selectMaskLengthBit <= 4 * mask.length()) {
                        // For example, position 2 becomes 8 bits, and 24 for EPC once the offset
                        // below is added.
                        int startPosBit = selectStartPos * 4;
                        // EPC data starts after the 16-bit header
                        if(scMemType == 1) {
                           startPosBit += 16;
                        }

                        this.criteriaList.add(new SelectionCriterias.Criteria(scMemType, mask, startPosBit, selectMaskLengthBit, scActionType));
                        result = Result.SUCCESS;
                     } else {
                        result = Result.MASK_LENGTH_BIT_ERROR;
                     }
                  } else {
                     result = Result.START_POS_ERROR;
                  }
               } else {
                  result = Result.MASK_ERROR;
               }
            } else {
               result = Result.ACTION_ERROR;
            }
         } else {
            result = Result.MEMTYPE_ERROR;
         }
      } else {
         result = Result.CRITERIA_COUNT_ERROR;
      }

      return result;
   }

   /**
    * Runs the same checks as makeCriteria, except that an odd mask length is accepted and nothing
    * is logged. It is visible only within the package.
    */
   final int addCriteria(int scMemType, String mask, int selectStartPos, int selectMaskLengthBit, int scActionType) {
      int result;
      if(this.criteriaList != null && this.criteriaList.size() < CRITERIA_MAX_COUNT) {
         if(scMemType <= 3 && scMemType > 0) {
            if(scActionType >= 0 && scActionType <= 7) {
               if(mask != null && mask.length() <= 64) {
                  if(selectStartPos < 0 || selectStartPos > 64 - mask.length()) {
                     result = Result.START_POS_ERROR;
                  } else if(selectMaskLengthBit >= 0 && selectMaskLengthBit <= 4 * mask.length()) {
                     int startPosBit = selectStartPos * 4;
                     if(scMemType == 1) {
                        startPosBit += 16;
                     }

                     this.criteriaList.add(new SelectionCriterias.Criteria(scMemType, mask, startPosBit, selectMaskLengthBit, scActionType));
                     result = Result.SUCCESS;
                  } else {
                     result = Result.MASK_LENGTH_BIT_ERROR;
                  }
               } else {
                  result = Result.MASK_ERROR;
               }
            } else {
               result = Result.ACTION_ERROR;
            }
         } else {
            result = Result.MEMTYPE_ERROR;
         }
      } else {
         result = Result.CRITERIA_COUNT_ERROR;
      }

      return result;
   }

   @Override
   protected Object clone() throws CloneNotSupportedException {
      SelectionCriterias criterias = (SelectionCriterias)super.clone();
      criterias.criteriaList = new ArrayList<>(this.criteriaList);
      return criterias;
   }

   /**
    * Holds one validated criterion. The start position arrives already in bits, offset by 16 for
    * EPC.
    */
   public class Criteria {
      private int selectAction;
      private String selectMask;
      private int selectMaskBitLength;
      private int selectMaskLengthBit;
      private int selectMemType;
      private int selectStartPos;

      protected Criteria(int RFMemType, String selectMask, int selectStartPosByte, int selectMaskLengthBit, int RFSelActionType) {
         this.selectMemType = RFMemType;
         this.selectMask = selectMask;
         this.selectStartPos = selectStartPosByte;
         this.selectMaskLengthBit = selectMaskLengthBit;
         this.selectAction = RFSelActionType;
         // The full bit width of the mask, returned by getMaskLength. selectMaskLengthBit is the
         // count of bits actually selected.
         this.selectMaskBitLength = 4 * selectMask.length();
      }

      public final int getSelectAction() {
         return this.selectAction;
      }

      protected final int getAction() {
         return this.selectAction;
      }

      protected final String getMask() {
         return this.selectMask;
      }

      /**
       * The validation caps the mask at 64 characters, so this value is at most 256 and fits a
       * short.
       */
      protected final short getMaskLength() {
         return (short)this.selectMaskBitLength;
      }

      protected final short getMaskLengthBit() {
         return (short)this.selectMaskLengthBit;
      }

      protected final int getMemType() {
         return this.selectMemType;
      }

      public final String getSelectMask() {
         return this.selectMask;
      }

      public final int getSelectMaskLengthBit() {
         return (short)this.selectMaskLengthBit;
      }

      public final int getSelectMemType() {
         return this.selectMemType;
      }

      /**
       * Undoes the conversion in the add methods. For EPC a stored 24 gives (24 - 16) / 4 = 2, and
       * for other banks a stored 8 gives 2.
       */
      public final short getSelectStartPosByte() {
         int startPos = this.selectStartPos;
         if(this.selectMemType == 1) {
            startPos = this.selectStartPos - 16;
         }

         return (short)(startPos / 4);
      }

      protected final int getStartPos() {
         return this.selectStartPos;
      }
   }

   /**
    * Zero means success, and each validation step has its own negative code.
    */
   public static class Result {
      public static final int ACTION_ERROR = -3;
      public static final int CRITERIA_COUNT_ERROR = -1;
      public static final int MASK_ERROR = -4;
      public static final int MASK_LENGTH_BIT_ERROR = -6;
      public static final int MEMTYPE_ERROR = -2;
      public static final int START_POS_ERROR = -5;
      public static final int SUCCESS = 0;
   }

   /**
    * These values cover exactly 0 to 7, the range the add methods accept for scActionType.
    */
   public static class SCActionType {
      public static final short ASLINVA_DSLINVB = 0;
      public static final short ASLINVA_NOTHING = 1;
      public static final short DSLINVB_ASLINVA = 4;
      public static final short DSLINVB_NOTHING = 5;
      public static final short NOTHING_ASLINVA = 6;
      public static final short NOTHING_DSLINVB = 2;
      public static final short NOTHING_NSLINVS = 7;
      public static final short NSLINVS_NOTHING = 3;
   }

   /**
    * These values cover 1 to 3, the range the add methods accept. Only EPC gets the 16-bit start
    * offset.
    */
   public static class SCMemType {
      public static final int EPC = 1;
      public static final int TID = 2;
      public static final int USER = 3;
   }
}
