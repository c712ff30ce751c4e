package com.eltalia.barcode.decoder;

public enum MirrorImage {
	Never,
    NotSupport
}
