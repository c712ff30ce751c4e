package com.eltalia.barcode.decoder;

/**
 * The symbology a decoderparams settings class is for.
 */
public enum SymbologyType {
	DotCode
}
