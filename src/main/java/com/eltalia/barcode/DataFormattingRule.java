/*
 * Holds one barcode data formatting rule: a name, a match criterion (code type, code length, a
 * specific string and a position) and an ordered list of up to 20 actions. Each action lives in
 * four parallel arrays at the same slot index: the action id, its two value strings, and a
 * combined text that ConvertCommandID builds from them. NewAction appends at the end, while
 * UpdateAction, RemoveAction and the Query methods accept only slots below mActionNumber. The
 * parcel methods write and read the fields in one fixed order so the rule can pass through an
 * Android Parcel.
 */
package com.eltalia.barcode;

import android.os.Parcel;
import android.os.Parcelable;

public class DataFormattingRule implements Parcelable 
{
	private String	mRuleName;
	private DataFormattingCodeType mCriterionCodeType;
	private int		mCriterionCodeLength;
	private String	mCriterionSpecific;
	private int		mCriterionPosition;
	/**
	 * Capacity checked by NewAction; it starts at MAX_ACTION_NUMBER and is later taken from the
	 * parcel.
	 */
	private int 	mMaxActionNumber;
	/**
	 * Count of used slots; only slots 0 to mActionNumber - 1 hold live actions.
	 */
	private int 	mActionNumber;
	/**
	 * Sizes all four action arrays below, so it is the largest number of actions a rule can hold.
	 */
	private static int MAX_ACTION_NUMBER = 20;
	/**
	 * Slot i of mActionId, mValue1, mValue2 and mAction together describe one action.
	 */
	private DataFormattingAction[] mActionId = new DataFormattingAction[MAX_ACTION_NUMBER];
	private String[] mValue1 = new String[MAX_ACTION_NUMBER];
	private String[] mValue2 = new String[MAX_ACTION_NUMBER];
	private String[] mAction = new String[MAX_ACTION_NUMBER];
		
	public DataFormattingRule()
	{
		mRuleName = "";
		mCriterionCodeType = DataFormattingCodeType.None;
		mCriterionCodeLength = 0;
		mCriterionSpecific = "";
		mCriterionPosition = 0;
		mMaxActionNumber = MAX_ACTION_NUMBER;
		mActionNumber = 0;
	}
	
    public DataFormattingRule(Parcel in) {
    		readFromParcel(in);
    }
	
    
	/**
	 * A null name skips the assignment; every other field gets the same default as in the
	 * no-argument constructor.
	 */
	public DataFormattingRule(String sRuleName)
	{
		if (sRuleName != null)
			mRuleName = sRuleName;
		mCriterionCodeType = DataFormattingCodeType.None;
		mCriterionCodeLength = 0;
		mCriterionSpecific = "";
		mCriterionPosition = 0;
		mMaxActionNumber = MAX_ACTION_NUMBER;
		mActionNumber = 0;
	}


	/**
	 * Stores all four criterion values without checking them and always returns true.
	 */
	public boolean SetCriteria(DataFormattingCodeType codeType, int codeLength, String specific, int position)
	{
		boolean bRetVal = true;
		mCriterionCodeType = codeType;
		mCriterionCodeLength = codeLength;
		mCriterionSpecific = specific;
		mCriterionPosition = position;
		return bRetVal;
	}		

	public boolean SetRuleName(String ruleName)
	{
		boolean bRetVal = true;
		mRuleName = ruleName;

		return bRetVal;

	}		
	
	public String  GetRuleName()
	{
		return mRuleName;
	}
		
	public DataFormattingCodeType  GetCriterionCodeType()
	{
		return mCriterionCodeType;
	}

	public int  GetCriterionCodeLength()
	{
		return mCriterionCodeLength;
	}

	public String  GetCriterionSpecific()
	{
		return mCriterionSpecific;
	}

	public int  GetCriterionPosition()
	{
		
		return mCriterionPosition;

	}
	
	/**
	 * Returns the new action count, which is the 1-based position of the added action, or -1 when
	 * the rule is full; for example, the first call on an empty rule fills slot 0 and returns 1,
	 * and the 21st call returns -1.
	 */
	public int  NewAction(DataFormattingAction actionId, String sValue1, String sValue2)
	{
		int iRetVal = -1;
        if (mActionNumber < mMaxActionNumber)
        {
        	mActionId[mActionNumber] = actionId;
        	mValue1[mActionNumber] = sValue1;
        	mValue2[mActionNumber] = sValue2;
        	// The post-increment stores the combined text in the current slot before advancing the
        	// count that is returned next.
        	mAction[mActionNumber++] = ConvertCommandID(actionId, sValue1, sValue2);
        	iRetVal = mActionNumber;
        }
		return iRetVal;
	}

	/**
	 * iNumber is a 0-based slot, so it is the NewAction result minus one; all four arrays are
	 * overwritten and the combined text is rebuilt.
	 */
	public boolean  UpdateAction(int iNumber, DataFormattingAction actionId, String sValue1, String sValue2)
	{
		boolean bRetVal = false;;
        if ((mActionNumber > iNumber) && (iNumber >= 0))
        {
        	mActionId[iNumber] = actionId;
        	mValue1[iNumber] = sValue1;
        	mValue2[iNumber] = sValue2;
        	mAction[iNumber] = ConvertCommandID(actionId, sValue1, sValue2);
        	bRetVal = true;
        }
		return bRetVal;
	}

	public String  QueryCombineAction(int iNumber)
	{
		String sRetVal = null;;
        if ((mActionNumber > iNumber) && (iNumber >= 0))
        {
        	sRetVal = mAction[iNumber];
        }
		return sRetVal;
	}
	
	public DataFormattingAction  QueryAction(int iNumber)
	{
		DataFormattingAction retVal = DataFormattingAction.None;;
        if ((mActionNumber > iNumber) && (iNumber >= 0))
        {
        	retVal = mActionId[iNumber];
        }
		return retVal;
	}

	/**
	 * iValueIndex 0 selects the first value and 1 the second; any other index or an out-of-range
	 * slot returns an empty string.
	 */
	public String  QueryValue(int iNumber, int iValueIndex)
	{
		String sRetVal = "";;
        if ((mActionNumber > iNumber) && (iNumber >= 0))
        {
        	if (iValueIndex == 0)
        		sRetVal = mValue1[iNumber];
        	else if (iValueIndex == 1)
        		sRetVal = mValue2[iNumber];
        }
		return sRetVal;
	}
	
	public int  QueryActionNumber()
	{
		return mActionNumber;
	}

	/**
	 * Later slots shift down by one so the order is kept; for example, with 3 actions, removing
	 * slot 0 moves slot 1 to 0 and slot 2 to 1, leaving a count of 2.
	 */
	public boolean  RemoveAction(int iNumber)
	{
        if ((mActionNumber > iNumber) && (iNumber >= 0))
        {
        	for(int i = iNumber; i < mActionNumber - 1; i++)
        	{
            	mActionId[i] = mActionId[i + 1];
            	mValue1[i] = mValue1[i + 1];
            	mValue2[i] = mValue2[i + 1];
            	mAction[i] = mAction[i + 1];
        	}
        	mActionNumber--;
        	// The vacated last slot is reset to empty strings and None.
        	mAction[mActionNumber] = "";
        	mActionId[mActionNumber] = DataFormattingAction.None;
        	mValue1[mActionNumber] = "";
        	mValue2[mActionNumber] = "";
        	
        	return true;
        }
		return false;
	}

	/**
	 * Resets the name, the criteria and the count; the array contents stay in place but are out of
	 * reach of the Query methods while the count is 0.
	 */
	public void Clear()
	{
		mRuleName = "";
		mCriterionCodeType = DataFormattingCodeType.None;
		mCriterionCodeLength = 0;
		mCriterionSpecific = "";
		mCriterionPosition = 0;
		mActionNumber = 0;
	}
	
	/**
	 * Builds "NAME", "NAME v1" or "NAME v1 v2" from the enum constant name, depending on how many
	 * values the action takes; None gives an empty string, and an action in none of the lists
	 * gives only its name. For example, Replace_Char with "a" and "b" gives "Replace_Char a b".
	 */
	private String ConvertCommandID(DataFormattingAction actionID, String sValue1, String sValue2)
	{
		String sRetVal = "";
		
		if (actionID != DataFormattingAction.None)
		{
			sRetVal = actionID.name();		
			
			if ((actionID == DataFormattingAction.Send_All_Data_That_Remains) ||
				(actionID == DataFormattingAction.Move_Cursor_To_Start) ||
				(actionID == DataFormattingAction.Move_Cursor_To_End))
			{
				// these actions take no values
			}
			else if ((actionID == DataFormattingAction.Send_All_Data_That_Remains_And_Skip_Last) ||
					(actionID == DataFormattingAction.Send_Data_Up_To_Specific) || 					
					(actionID == DataFormattingAction.Send_Data_Up_To) || 					
					(actionID == DataFormattingAction.Send_Data_Next) || 					
					(actionID == DataFormattingAction.Move_Cursor_To_Specific) || 					
					(actionID == DataFormattingAction.Move_Cursor_To_Next) || 					
					(actionID == DataFormattingAction.Move_Cursor_To) || 					
					(actionID == DataFormattingAction.Remove_Data) || 					
					(actionID == DataFormattingAction.Remove_Char) || 					
					(actionID == DataFormattingAction.Send_KeyEvent) ||
					(actionID == DataFormattingAction.Send))
				
			{
				sRetVal = sRetVal + " " + sValue1;				
			}
	        else if ((actionID == DataFormattingAction.Replace_Data) || (actionID == DataFormattingAction.Replace_Char))
	        {
				sRetVal = sRetVal + " " + sValue1 + " " + sValue2;				
	        }
		}
		
		return sRetVal;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * readFromParcel must read these in exactly this order; the action id array is serialized as a
	 * single object, and both counts come last.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mRuleName);
		dest.writeSerializable(mCriterionCodeType);
		dest.writeInt(mCriterionCodeLength);
		dest.writeString(mCriterionSpecific);
		dest.writeInt(mCriterionPosition);
		dest.writeSerializable(mActionId);
		dest.writeStringArray(mValue1);
		dest.writeStringArray(mValue2);
		dest.writeStringArray(mAction);
		dest.writeInt(mActionNumber);
		dest.writeInt(mMaxActionNumber);
	}

	/**
	 * Android uses this to rebuild a rule from a Parcel and to allocate rule arrays.
	 */
	public static final Parcelable.Creator<DataFormattingRule> CREATOR = new Parcelable.Creator<DataFormattingRule>() {
	    public DataFormattingRule createFromParcel(Parcel in) {
	        return new DataFormattingRule(in);
	    }

	    public DataFormattingRule[] newArray(int size) {
	        return new DataFormattingRule[size];
	    }
	};

    /**
     * The string arrays are filled in place into the arrays allocated at field initialization,
     * while mActionId is replaced by the deserialized array.
     */
    public void readFromParcel(Parcel in) {
     
    	mRuleName = in.readString();
    	mCriterionCodeType = (DataFormattingCodeType)in.readSerializable();
		mCriterionCodeLength = in.readInt();
		mCriterionSpecific = in.readString();
		mCriterionPosition = in.readInt();
		mActionId = (DataFormattingAction[])in.readSerializable();
		in.readStringArray(mValue1);
		in.readStringArray(mValue2);
		in.readStringArray(mAction);
		mActionNumber = in.readInt();
		mMaxActionNumber = in.readInt();
    }
	

}
