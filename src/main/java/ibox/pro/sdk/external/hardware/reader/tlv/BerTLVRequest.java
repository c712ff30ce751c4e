package ibox.pro.sdk.external.hardware.reader.tlv;

import java.io.ByteArrayOutputStream;

/**
 * The items of one request, encoded one after another in the order they were put.
 */
public class BerTLVRequest {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public BerTLVRequest putTag(BerTLVTag tag) {
        byte[] encoded = tag.encode();
        out.write(encoded, 0, encoded.length);
        return this;
    }

    public byte[] value() {
        return out.toByteArray();
    }
}
