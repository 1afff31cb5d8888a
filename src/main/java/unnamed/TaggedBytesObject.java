package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.bouncycastle.asn1.ASN1ParsingException;

public class TaggedBytesObject extends TaggedObject  {

    /**
     * This is always explicit, and its content is every element's BER encoding in order.
     */
    public TaggedBytesObject(int tagNo, EncodableVector obj) {
        super(true, tagNo, encodeVector(obj));
    }

    public static byte[] encodeVector(EncodableVector obj) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int i = 0;
        while (i != obj.size()) {
            try {
                Asn1Encodable asn1Local = (Asn1Encodable) obj.get(i);
                bos.write(asn1Local.getEncoded("BER"));
            } catch (IOException localException) {
                // The exception is rethrown unchecked so that the constructor can call this
                // method.
                throw new ASN1ParsingException("malformed object: " + localException, localException);
            }
            i += 1;
        }
        return bos.toByteArray();
    }

    /**
     * 96 is 64 plus the constructed flag 32.
     */
    @Override
    public void encode(Asn1OutputStream out, boolean withTag) throws IOException {
        // application class tag, with the constructed bit when set
        out.writeEncoded(withTag, isConstructed ? 96 : 64, tag, octets);
    }
}
