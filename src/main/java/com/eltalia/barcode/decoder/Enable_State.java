package com.eltalia.barcode.decoder;

public enum Enable_State {
	FALSE,
	TRUE,
    NotSupport
}
