package com.eltalia.barcode.decoder;

public enum InverseType {
	RegularOnly,
    NotSupport
}
