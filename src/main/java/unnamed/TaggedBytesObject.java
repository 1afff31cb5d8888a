/*
 * Builds a tagged object whose content is the BER encodings of a vector's elements joined in
 * order, and writes it with an application-class identifier.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.bouncycastle.asn1.ASN1ParsingException;

public class TaggedBytesObject extends TaggedObject  {

    public TaggedBytesObject(int tagNo, EncodableVector vector) {
        super(true, tagNo, encodeVector(vector));
    }

    /**
     * Each element's BER encoding is appended in index order, and an empty vector gives an empty
     * array. An IOException from any element stops the whole encoding as an ASN1ParsingException,
     * so no partial bytes are returned.
     */
    public static byte[] encodeVector(EncodableVector vector) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int i = 0;
        while (i != vector.size()) {
            try {
                Asn1Encodable element = (Asn1Encodable) vector.get(i);
                bos.write(element.getEncoded("BER"));
            } catch (IOException exception) {
                throw new ASN1ParsingException("malformed object: " + exception, exception);
            }
            i += 1;
        }
        return bos.toByteArray();
    }

    @Override
    public void encode(Asn1OutputStream out, boolean withTag) throws IOException {
        // application class tag, with the constructed bit when set
        out.writeEncoded(withTag, isConstructed ? 96 : 64, tag, octets);
    }
}
