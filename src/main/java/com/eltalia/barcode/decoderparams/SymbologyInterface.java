package com.eltalia.barcode.decoderparams;

import com.eltalia.barcode.decoder.SymbologyType;

/**
 * Decoder settings of one symbology.
 */
public interface SymbologyInterface {
    SymbologyType GetSymbologyType();

    void SetIneffective();
}
