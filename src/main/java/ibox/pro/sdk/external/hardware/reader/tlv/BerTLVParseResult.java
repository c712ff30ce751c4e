package ibox.pro.sdk.external.hardware.reader.tlv;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of one parsed message, in wire order.
 */
public class BerTLVParseResult {

    private final List<BerTLVTag> tags = new ArrayList<>();

    void add(BerTLVTag tag) {
        tags.add(tag);
    }

    /**
     * The first item with this tag, or null.
     */
    public BerTLVTag find(int tag) {
        for (BerTLVTag t : tags) {
            if (t.getTag() == tag) {
                return t;
            }
        }
        return null;
    }
}
