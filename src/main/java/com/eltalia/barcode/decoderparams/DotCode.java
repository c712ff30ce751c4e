/*
 * Holds the DotCode symbology decoder settings: the enable flag, mirror image and inverse image
 * handling, and priority. The default constructor leaves the symbology disabled, never mirrored,
 * regular images only and not prioritized. SetIneffective sets every field to NotSupport. The four
 * enum fields go into and out of a Parcel as serialized values in the same order, and Compare
 * reports whether two instances hold identical values.
 */
package com.eltalia.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.eltalia.barcode.decoder.Enable_State;
import com.eltalia.barcode.decoder.InverseType;
import com.eltalia.barcode.decoder.MirrorImage;
import com.eltalia.barcode.decoder.SymbologyType;

public class DotCode implements SymbologyInterface, Parcelable{

    ///<summary>Enable/Disable symbology</summary>
	public Enable_State enable;
    ///<summary>Mirror image setting</summary>
    public MirrorImage mirrorImage;
    ///<summary>Inverse image setting</summary>
    public InverseType inverseType;
    ///<summary>Prioritize this symbology</summary>
    public Enable_State prioritize;
	
	///<summary>Initial DotCode instance with default value.</summary>
	public DotCode ()
	{
		enable = Enable_State.FALSE;
		mirrorImage = MirrorImage.Never;
		inverseType = InverseType.RegularOnly;
		prioritize = Enable_State.FALSE;
    }

    ///<summary>Get DotCode type</summary>
    ///<returns>DotCode</returns>
    public SymbologyType GetSymbologyType()
    {
        return SymbologyType.DotCode;
    }

    ///<summary>Set all parameters of this symbology ineffective.</summary>
    public void SetIneffective()
    {
        // Each field gets its NotSupport constant, which differs from all four defaults.
        enable = Enable_State.NotSupport;
        mirrorImage = MirrorImage.NotSupport;
        inverseType = InverseType.NotSupport;
        prioritize = Enable_State.NotSupport;
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) { 
        // The write order must match readFromParcel exactly, because parcel values carry no field
        // names.
        dest.writeSerializable(enable);
        dest.writeSerializable(mirrorImage);
        dest.writeSerializable(inverseType);
        dest.writeSerializable(prioritize);		
	}
    //In Parcel you will get the same order that you set in writeToParcel() 
    public DotCode(Parcel in) {	 
   		readFromParcel(in);
    }
	
    /**
     * Called from the Parcel constructor, so it must read the four fields in the same order
     * writeToParcel used.
     */
    public void readFromParcel(Parcel in) {
        enable = (Enable_State) in.readSerializable();
        mirrorImage = (MirrorImage)in.readSerializable();
        inverseType = (InverseType)in.readSerializable();
        prioritize = (Enable_State)in.readSerializable();
    	
    }

    public static final Parcelable.Creator<DotCode> CREATOR = new Parcelable.Creator<DotCode>() {
        
        public DotCode createFromParcel(Parcel in) {
            return new DotCode(in); 
        }

        public DotCode[] newArray(int size) {
            return new DotCode[size];
        }
    };

        
    /**
     * Enum constants are singletons, so == compares values; the result is true only when all four
     * fields match.
     */
    public boolean Compare(DotCode settings)
	{
        boolean bRetVal = false;
        if ((settings.enable == this.enable) && 
            (settings.mirrorImage == this.mirrorImage) && 
            (settings.inverseType == this.inverseType) && 
            (settings.prioritize == this.prioritize))
        {
            bRetVal = true;
        }
        return bRetVal;
	}
}
