/*
 * Builds a DER SubjectPublicKeyInfo for a key from the public components in
 * CryptoServerCXI.KeyAttributes, then wraps it in a SEQUENCE with an empty context-0 item inside
 * an outer SEQUENCE. buildX509 chooses the AlgorithmIdentifier from the key's algorithm code. It
 * then calls encodePublicKey for the BIT STRING contents. Both methods switch on the same codes (3
 * for RSA; 4 and 6 for EC; 5, 7 and 8 for DSA), so the two must stay in step. The curves table
 * turns an EC curve given by name into OID content bytes.
 */
package JalbeRen;

import BelraTo.CryptoServerException;

import NordeVio.CryptoServerCXI;

import java.text.ParseException;

/**
 * DER encoding of public keys for certificate generation
 */
public class CertBuilder {

    /**
     * Holds only the OID content octets; tag and length are added when addItem writes them with
     * TAG_OBJECT_ID.
     */
    private static final byte[] OID_RSA_ENCRYPTION = {
        0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x01
    };

    private static final byte[] OID_EC_PUBLICKEY = {
        0x2a, (byte)0x86, 0x48, (byte)0xce, 0x3d, 0x02, 0x01
    };

    private static final byte[] OID_DSA = {
        0x2a, (byte)0x86, 0x48, (byte)0xce, 0x38, 0x04, 0x01
    };


    /**
     * Pairs a curve name, as it may appear as text in the key's curve attribute, with the OID
     * content octets written into the EC AlgorithmIdentifier.
     */
    static class ECCurve {
        public String name;
        public byte[] oid;

        public ECCurve(String name, byte[] oid) {
            this.name = name;
            this.oid = oid;
        }
    }

    /**
     * buildX509 searches this table in order with an exact, case-sensitive name match, and the
     * first match wins. Several names share identical OID bytes, such as secp256r1 and NIST-P256,
     * which is harmless because lookup goes by name only. A name not listed here makes buildX509
     * throw.
     */
    static final ECCurve[] curves = {
            new ECCurve("secp112r1",  new byte[] { 0x2b, (byte)0x81, 0x04, 0x00, 0x06 }),
            new ECCurve("secp112r2",  new byte[] { 0x2b, (byte)0x81, 0x04, 0x00, 0x07 }),
            new ECCurve("secp128r1",  new byte[] { 0x2b, (byte)0x81, 0x04, 0x00, 0x1c }),
            new ECCurve("secp128r2",  new byte[] { 0x2b, (byte)0x81, 0x04, 0x00, 0x1d }),
            new ECCurve("secp160k1",  new byte[] { 0x2b, (byte)0x81, 0x04, 0x00, 0x09 }),
            new ECCurve("secp160r1",  new byte[] { 0x2b, (byte)0x81, 0x04, 0x00, 0x08 }),
            new ECCurve("secp160r2",  new byte[] { 0x2b, (byte)0x81, 0x04, 0x00, 0x1e }),
            new ECCurve("secp192k1",  new byte[] { 0x2b, (byte)0x81, 0x04, 0x00, 0x1f }),
            new ECCurve("secp192r1",  new byte[] { 0x2a, (byte)0x86, 0x48, (byte)0xce, 0x3d, 0x03, 0x01, 0x01 }),
            new ECCurve("secp224k1",  new byte[] { 0x2b, (byte)0x81, 0x04, 0x00, 0x20 }),
            new ECCurve("secp224r1",  new byte[] { 0x2b, (byte)0x81, 0x04, 0x00, 0x21 }),
            new ECCurve("secp256k1",  new byte[] { 0x2b, (byte)0x81, 0x04, 0x00, 0x0a }),
            new ECCurve("secp256r1",  new byte[] { 0x2a, (byte)0x86, 0x48, (byte)0xce, 0x3d, 0x03, 0x01, 0x07 }),
            new ECCurve("secp384r1",  new byte[] { 0x2b, (byte)0x81, 0x04, 0x00, 0x22 }),
            new ECCurve("secp521r1",  new byte[] { 0x2b, (byte)0x81, 0x04, 0x00, 0x23 }),
            new ECCurve("NIST-P192",  new byte[] { 0x2a, (byte)0x86, 0x48, (byte)0xce, 0x3d, 0x03, 0x01, 0x01 }),
            new ECCurve("NIST-P224",  new byte[] { 0x2b, (byte)0x81, 0x04, 0x00, 0x21 }),
            new ECCurve("NIST-P256",  new byte[] { 0x2a, (byte)0x86, 0x48, (byte)0xce, 0x3d, 0x03, 0x01, 0x07 }),
            new ECCurve("NIST-P384",  new byte[] { 0x2b, (byte)0x81, 0x04, 0x00, 0x22 }),
            new ECCurve("NIST-P521",  new byte[] { 0x2b, (byte)0x81, 0x04, 0x00, 0x23 }),
            new ECCurve("sect113r1",  new byte[] { 0x2b, (byte)0x81, 0x04, 0x00, 0x04 }),
            new ECCurve("sect113r2",  new byte[] { 0x2b, (byte)0x81, 0x04, 0x00, 0x05 }),
            new ECCurve("sect131r1",  new byte[] { 0x2b, (byte)0x81, 0x04, 0x00, 0x16 }),
            new ECCurve("sect131r2",  new byte[] { 0x2b, (byte)0x81, 0x04, 0x00, 0x17 }),
            new ECCurve("sect163k1",  new byte[] { 0x2b, (byte)0x81, 0x04, 0x00, 0x01 }),
            new ECCurve("sect163r1",  new byte[] { 0x2b, (byte)0x81, 0x04, 0x00, 0x02 }),
            new ECCurve("sect163r2",  new byte[] { 0x2b, (byte)0x81, 0x04, 0x00, 0x0f }),
            new ECCurve("sect193r1",  new byte[] { 0x2b, (byte)0x81, 0x04, 0x00, 0x18 }),
            new ECCurve("sect193r2",  new byte[] { 0x2b, (byte)0x81, 0x04, 0x00, 0x19 }),
            new ECCurve("sect233k1",  new byte[] { 0x2b, (byte)0x81, 0x04, 0x00, 0x1a }),
            new ECCurve("sect233r1",  new byte[] { 0x2b, (byte)0x81, 0x04, 0x00, 0x1b }),
            new ECCurve("sect239k1",  new byte[] { 0x2b, (byte)0x81, 0x04, 0x00, 0x03 }),
            new ECCurve("sect283k1",  new byte[] { 0x2b, (byte)0x81, 0x04, 0x00, 0x10 }),
            new ECCurve("sect283r1",  new byte[] { 0x2b, (byte)0x81, 0x04, 0x00, 0x11 }),
            new ECCurve("sect409k1",  new byte[] { 0x2b, (byte)0x81, 0x04, 0x00, 0x24 }),
            new ECCurve("sect409r1",  new byte[] { 0x2b, (byte)0x81, 0x04, 0x00, 0x25 }),
            new ECCurve("sect571k1",  new byte[] { 0x2b, (byte)0x81, 0x04, 0x00, 0x26 }),
            new ECCurve("sect571r1",  new byte[] { 0x2b, (byte)0x81, 0x04, 0x00, 0x27 }),
            new ECCurve("NIST-K163",  new byte[] { 0x2b, (byte)0x81, 0x04, 0x00, 0x01 }),
            new ECCurve("NIST-B163",  new byte[] { 0x2b, (byte)0x81, 0x04, 0x00, 0x0f }),
            new ECCurve("NIST-K233",  new byte[] { 0x2b, (byte)0x81, 0x04, 0x00, 0x1a }),
            new ECCurve("NIST-B233",  new byte[] { 0x2b, (byte)0x81, 0x04, 0x00, 0x1b }),
            new ECCurve("NIST-K283",  new byte[] { 0x2b, (byte)0x81, 0x04, 0x00, 0x10 }),
            new ECCurve("NIST-B283",  new byte[] { 0x2b, (byte)0x81, 0x04, 0x00, 0x11 }),
            new ECCurve("NIST-K409",  new byte[] { 0x2b, (byte)0x81, 0x04, 0x00, 0x24 }),
            new ECCurve("NIST-B409",  new byte[] { 0x2b, (byte)0x81, 0x04, 0x00, 0x25 }),
            new ECCurve("NIST-K571",  new byte[] { 0x2b, (byte)0x81, 0x04, 0x00, 0x26 }),
            new ECCurve("NIST-B571",  new byte[] { 0x2b, (byte)0x81, 0x04, 0x00, 0x27 }),
            new ECCurve("brainpoolP160r1",  new byte[] { 0x2b, 0x24, 0x03, 0x03, 0x02, 0x08, 0x01, 0x01, 0x01 }),
            new ECCurve("brainpoolP160t1",  new byte[] { 0x2b, 0x24, 0x03, 0x03, 0x02, 0x08, 0x01, 0x01, 0x02 }),
            new ECCurve("brainpoolP192r1",  new byte[] { 0x2b, 0x24, 0x03, 0x03, 0x02, 0x08, 0x01, 0x01, 0x03 }),
            new ECCurve("brainpoolP192t1",  new byte[] { 0x2b, 0x24, 0x03, 0x03, 0x02, 0x08, 0x01, 0x01, 0x04 }),
            new ECCurve("brainpoolP224r1",  new byte[] { 0x2b, 0x24, 0x03, 0x03, 0x02, 0x08, 0x01, 0x01, 0x05 }),
            new ECCurve("brainpoolP224t1",  new byte[] { 0x2b, 0x24, 0x03, 0x03, 0x02, 0x08, 0x01, 0x01, 0x06 }),
            new ECCurve("brainpoolP256r1",  new byte[] { 0x2b, 0x24, 0x03, 0x03, 0x02, 0x08, 0x01, 0x01, 0x07 }),
            new ECCurve("brainpoolP256t1",  new byte[] { 0x2b, 0x24, 0x03, 0x03, 0x02, 0x08, 0x01, 0x01, 0x08 }),
            new ECCurve("brainpoolP320r1",  new byte[] { 0x2b, 0x24, 0x03, 0x03, 0x02, 0x08, 0x01, 0x01, 0x09 }),
            new ECCurve("brainpoolP320t1",  new byte[] { 0x2b, 0x24, 0x03, 0x03, 0x02, 0x08, 0x01, 0x01, 0x0a }),
            new ECCurve("brainpoolP384r1",  new byte[] { 0x2b, 0x24, 0x03, 0x03, 0x02, 0x08, 0x01, 0x01, 0x0b }),
            new ECCurve("brainpoolP384t1",  new byte[] { 0x2b, 0x24, 0x03, 0x03, 0x02, 0x08, 0x01, 0x01, 0x0c }),
            new ECCurve("brainpoolP512r1",  new byte[] { 0x2b, 0x24, 0x03, 0x03, 0x02, 0x08, 0x01, 0x01, 0x0d }),
            new ECCurve("brainpoolP512t1",  new byte[] { 0x2b, 0x24, 0x03, 0x03, 0x02, 0x08, 0x01, 0x01, 0x0e })
    };

    /**
     * build a X509 certificate from the key attributes
     *
     * @param keyAttrs keys attributes with public key components
     * @return X.509 certificate DER encoding
     * @throws ParseException ASN.1 parsing failed
     * @throws CryptoServerException public key encoding failed
     */
    static byte[] buildX509(CryptoServerCXI.KeyAttributes keyAttrs) throws ParseException, CryptoServerException {
        // This buffer collects the contents of the SubjectPublicKeyInfo: the
        // AlgorithmIdentifier SEQUENCE, then the key as a BIT STRING (tag 3).
        AsnBuffer aSubjectPubKeyInfo = new AsnBuffer();
        AsnBuffer aCertContent;
        AsnBuffer aAlgorithm;
        byte[] bOid;

        // encode algorithm identifier
        switch (keyAttrs.getAlgo()) {
            // Code 3 takes the RSA OID followed by an empty NULL item as its parameters;
            // encodePublicKey reads the modulus and exponent for this code.
            case 3:
                bOid = OID_RSA_ENCRYPTION;
                // add algorithm
                aAlgorithm = new AsnBuffer();
                aAlgorithm.addItem(AsnBuffer.TAG_OBJECT_ID, bOid);
                aAlgorithm.addItem(AsnBuffer.TAG_NULL, new byte[0]);
                aSubjectPubKeyInfo.addSEQ(aAlgorithm);
                break;
            // Codes 4 and 6 are both handled as EC: the curve attribute is either a DER OID or a
            // curve name, and an explicit-parameter SEQUENCE is refused.
            case 4:
            case 6:
                // curve parameter
                byte[] bECOid = null;
                byte[] bEcParam = keyAttrs.getCurve();
                if (bEcParam == null) {
                    throw new CryptoServerException(-1182728192,
                            "missing EC parameter");
                }
                // Only the first byte decides the format; an empty array would throw
                // ArrayIndexOutOfBoundsException here rather than a CryptoServerException.
                if (bEcParam[0] == AsnBuffer.TAG_SEQUENCE) {
                    throw new CryptoServerException(-1182728192,
                            "unsupported EC parameter format: ASN1");
                }
                // Any value not starting with the OID tag is read as text in the platform default
                // charset. trim() strips leading and trailing characters up to U+0020, including
                // NUL padding, so "secp256r1\0\0" still finds the secp256r1 entry.
                if (bEcParam[0] != AsnBuffer.TAG_OBJECT_ID) {
                    // lookup OID in name table
                    String strParam = new String(bEcParam).trim();
                    for (int ui = 0; ui < curves.length; ui++) {
                        if (curves[ui].name.equals(strParam)) {
                            // found
                            bECOid = curves[ui].oid;
                            break;
                        }
                    }
                    // When no name matched, bECOid is still null, and the trimmed name is reported
                    // in the error.
                    if (bECOid == null) {
                        throw new CryptoServerException(-1182728192,
                                "unsupported EC parameter: " + strParam);
                    }
                } else {
                    // Only the OID's content octets are taken, as addItem below adds tag and length.
                    bECOid = new AsnBuffer(bEcParam).getOID();
                }
                // add algorithm
                aAlgorithm = new AsnBuffer();
                // The EC AlgorithmIdentifier holds the public-key OID followed by the curve OID as
                // its only parameter.
                aAlgorithm.addItem(AsnBuffer.TAG_OBJECT_ID, OID_EC_PUBLICKEY);
                aAlgorithm.addItem(AsnBuffer.TAG_OBJECT_ID, bECOid);
                aSubjectPubKeyInfo.addSEQ(aAlgorithm);
                break;
            case 5:
            case 7:
            case 8:
                // Codes 5, 7 and 8 all use the DSA OID, with a parameter SEQUENCE of INTEGERs P,
                // optional Q and G, in that order.
                bOid = OID_DSA;
                // add algorithm
                aAlgorithm = new AsnBuffer();
                aAlgorithm.addItem(AsnBuffer.TAG_OBJECT_ID, bOid);
                byte[] bDSAP = keyAttrs.getParamP();
                byte[] bDSAQ = keyAttrs.getParamQ();
                byte[] bDSAG = keyAttrs.getParamG();
                // Only Q may be absent, and then the parameter SEQUENCE holds just P and G; an
                // empty P or G array would throw on the index checks below.
                if (bDSAP == null || bDSAG == null) {
                    throw new CryptoServerException(-1182728192,
                            "missing DSA domain parameter");
                }
                AsnBuffer aTmpParam = new AsnBuffer();
                // DER INTEGERs are signed, so a value whose top bit is set gets a leading zero
                // byte: P = 9F 12 … becomes 00 9F 12 …, while 7F 12 … stays as it is. Q, G and the
                // DSA public value follow the same rule.
                if ((bDSAP[0] & 0x80) != 0) {
                    // prepend a zero
                    bDSAP = ToolBox.concat(new byte[]{0}, bDSAP);
                }
                aTmpParam.addItem(AsnBuffer.TAG_INTEGER, bDSAP);
                if (bDSAQ != null) {
                    if ((bDSAQ[0] & 0x80) != 0) {
                        // prepend a zero
                        bDSAQ = ToolBox.concat(new byte[]{0}, bDSAQ);
                    }
                    aTmpParam.addItem(AsnBuffer.TAG_INTEGER, bDSAQ);
                }
                if ((bDSAG[0] & 0x80) != 0) {
                    // prepend a zero
                    bDSAG = ToolBox.concat(new byte[]{0}, bDSAG);
                }
                aTmpParam.addItem(AsnBuffer.TAG_INTEGER, bDSAG);

                // The domain parameters are nested as their own SEQUENCE inside the
                // AlgorithmIdentifier, after the OID.
                aAlgorithm.addSEQ(aTmpParam);
                aSubjectPubKeyInfo.addSEQ(aAlgorithm);
                break;
            // Unknown codes fail here, before encodePublicKey is reached, so its null return is
            // never seen from this method.
            default:
                throw new CryptoServerException(-1182728185,
                        "invalid key algorithm: " + keyAttrs.getAlgo());
        }

        // encodePublicKey already supplies the leading unused-bits byte, so its result goes into
        // the BIT STRING unchanged.
        aSubjectPubKeyInfo.addItem(AsnBuffer.TAG_BIT_STRING, encodePublicKey(keyAttrs));

        // The result has the form SEQUENCE { SEQUENCE { AlgorithmIdentifier, BIT STRING }, [0]
        // with zero-length content }.
        aCertContent = new AsnBuffer();
        aCertContent.addSEQ(aSubjectPubKeyInfo);
        aCertContent.addItem(AsnBuffer.TAG_CONTEXT_0, new byte[0]);

        AsnBuffer aCert = new AsnBuffer();
        aCert.addSEQ(aCertContent);
        return aCert.getItem();
    }

    /**
     * encode the public key as BIT STRING content
     *
     * @param keyAttrs key attributes returned by the token.
     * @return BIT STRING content of the subjectPublicKeyInfo
     * @throws ParseException         ASN.1 parsing failed
     * @throws CryptoServerException  missing public key components
     */
    private static byte[] encodePublicKey(CryptoServerCXI.KeyAttributes keyAttrs)
            throws ParseException, CryptoServerException {
        // Uses the same algorithm codes as buildX509, and every branch that succeeds returns BIT
        // STRING content whose first byte is 0, the count of unused bits.
        switch (keyAttrs.getAlgo()) {
            case 3: {
                byte[] bModulus = keyAttrs.getModulus();
                byte[] bExp = keyAttrs.getExponent();
                if (bModulus == null || bExp == null) {
                    throw new CryptoServerException(-1182728192,
                            "missing RSA public key components");
                }
                AsnBuffer aPub;
                aPub = new AsnBuffer();
                // The modulus always gets a leading zero byte, whatever its top bit; the exponent
                // is padded only when needed.
                aPub.addItem(AsnBuffer.TAG_INTEGER, ToolBox.concat(new byte[]{0}, bModulus));
                // An exponent of 01 00 01 has its top bit clear and stays three bytes, while a
                // first byte of 0x80 or more gets a zero in front.
                if ((bExp[0] & 0x80) != 0) {
                    bExp = ToolBox.concat(new byte[]{0}, bExp);
                }
                aPub.addItem(AsnBuffer.TAG_INTEGER, bExp);
                AsnBuffer aPub2 = new AsnBuffer();
                // The two INTEGERs are wrapped in one SEQUENCE, and aPub2's data, which holds just
                // that SEQUENCE, follows the unused-bits zero.
                aPub2.addSEQ(aPub);
                // prepend zero (unused bits in first byte)
                return ToolBox.concat(new byte[]{0}, aPub2.getData());
            }
            case 4:
            case 6: {
                // The EC point is copied into the BIT STRING exactly as the token gives it; no tag
                // or length is added, only the leading zero.
                byte[] bECPub = keyAttrs.getECPub();
                if (bECPub == null) {
                    throw new CryptoServerException(-1182728192,
                            "missing EC public key");
                }

                // prepend zero (unused bits in first byte)
                return ToolBox.concat(new byte[]{0}, bECPub);

            }
            case 5:
            case 7:
            case 8: {
                byte[] bDSAPub = keyAttrs.getDSAPub();
                if (bDSAPub == null) {
                    throw new CryptoServerException(-1182728192,
                            "missing DSA public key");
                }

                // build INTEGER
                AsnBuffer aDSAPub = new AsnBuffer();
                // The DSA public value becomes a single INTEGER, padded for sign in the same way
                // as the domain parameters.
                if ((bDSAPub[0] & 0x80) != 0) {
                    // prepend a zero
                    bDSAPub = ToolBox.concat(new byte[]{0}, bDSAPub);
                }
                aDSAPub.addItem(AsnBuffer.TAG_INTEGER, bDSAPub);
                // prepend zero (unused bits in first byte)
                return ToolBox.concat(new byte[]{0}, aDSAPub.getData());
            }
            // Logs and returns null; buildX509 never reaches this case, because its own default
            // throws first for any code not listed.
            default:
                Log.log("E: invalid algorithm");
                return null;
        }
    }

}
