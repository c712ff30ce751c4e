package com.meltavik.bt.control.common;

import com.google.zxing.EncodeHintType;
import com.google.zxing.oned.Code128Writer;

import java.util.Collections;

/**
 * Code 128 of a text, in code set B only (start B, one symbol per character, checksum mod 103,
 * stop), encoded by zxing. The result is one flag per module, true for a bar.
 */
public class GenerateBarcode128B {

    private final String text;
    private final boolean[] modules;

    public GenerateBarcode128B(String text) {
        this.text = text;
        this.modules = new Code128Writer().encode(text,
                Collections.singletonMap(EncodeHintType.FORCE_CODE_SET, "B"));
    }

    public String getText() {
        return text;
    }

    public boolean[] getModules() {
        return modules;
    }
}
