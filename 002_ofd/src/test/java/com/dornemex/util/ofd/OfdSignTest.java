/*
 * Tests signature checking on OFD packages built in memory by OfdTestFiles. Each test signs the
 * sample folder in the seal form or the standard CMS form, may alter one entry, zips the map and
 * passes it to OfdSignUtil or OfdUtil. The maps that sign returns are mutable TreeMaps, so tests
 * change them in place before zipping. Rejections go through assertFails, which needs a
 * VerifyException carrying the general signature error code and a message ending with the expected
 * reason's message.
 */
package com.dornemex.util.ofd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dornemex.config.exception.VerifyException;
import com.dornemex.util.OfdErrorType;

import java.util.Map;

import org.junit.Test;

public class OfdSignTest {
    /**
     * The error code is the same for every rejection, so the specific OfdErrorType can only be
     * matched through the end of the message.
     */
    private static void assertFails(Map<String, byte[]> files, boolean taxFlag, OfdErrorType expected) throws Exception {
        try {
            OfdSignUtil.verifySign(OfdTestFiles.zip(files), taxFlag);
            // fail throws an AssertionError, which the VerifyException catch does not take, so a
            // package that verifies makes the test fail.
            fail("verified");
        } catch (VerifyException e) {
            assertEquals(OfdErrorType.CHECK_SIGN_ERROR.getErrcode(), e.getErrcode());
            assertTrue(e.getMessage(), e.getMessage().endsWith(expected.getMessage()));
        }
    }

    @Test
    public void sealFormVerifiesAndGivesCertInfo() throws Exception {
        Map<String, byte[]> signed = OfdTestFiles.sign(OfdTestFiles.sample(), OfdTestFiles.TAX_ISSUER_KEY_ID, false);
        byte[] ofd = OfdTestFiles.zip(signed);
        assertTrue(OfdUtil.verifySign(ofd));
        assertTrue(OfdUtil.verifySignTax(ofd));

        Map<String, Object> info = OfdSignUtil.verifySignAndGetCerInfo(ofd, true, false);
        Map<?, ?> issued = (Map<?, ?>) info.get("issuedInfo");
        Map<?, ?> user = (Map<?, ?>) info.get("userInfo");
        // The issuer fingerprint is the authority key identifier that sign was given.
        assertEquals(OfdTestFiles.TAX_ISSUER_KEY_ID, issued.get("FINGER_PRINT"));
        assertEquals("Test CA", issued.get("CN"));
        assertEquals("0", issued.get("START_TIME"));
        assertEquals("Test Seal", user.get("CN"));
        assertEquals("Seller", user.get("OU"));
        // The subject key identifier is an SM3 digest of the public key, which is 32 bytes, so its
        // hex form is 64 characters.
        assertEquals(64, ((String) user.get("FINGER_PRINT")).length());
    }

    @Test
    public void changedFileFailsTheHashCheck() throws Exception {
        Map<String, byte[]> signed = OfdTestFiles.sign(OfdTestFiles.sample(), OfdTestFiles.TAX_ISSUER_KEY_ID, false);
        // The altered amount makes the page's SM3 check value in Signature.xml stale.
        assertFails(OfdTestFiles.change(signed, "Doc_0/Pages/Page_0/Content.xml", "1130.00", "9130.00"), false, OfdErrorType.HASH_NOT_CORRECT);
    }

    @Test
    public void changedSignatureFileFailsTheSignedValueCheckInBothForms() throws Exception {
        for (boolean standardForm : new boolean[] { false, true }) {
            Map<String, byte[]> signed = OfdTestFiles.sign(OfdTestFiles.sample(), OfdTestFiles.TAX_ISSUER_KEY_ID, standardForm);
            // One extra space changes the bytes of Signature.xml, which both forms sign, while
            // every file check value still matches.
            OfdTestFiles.change(signed, "Doc_0/Signs/Sign_0/Signature.xml", "<ofd:SignedInfo>", "<ofd:SignedInfo> ");
            assertFails(signed, false, OfdErrorType.HASH_NOT_CORRECT);
        }
    }

    @Test
    public void damagedSignatureFailsInBothForms() throws Exception {
        for (boolean standardForm : new boolean[] { false, true }) {
            Map<String, byte[]> signed = OfdTestFiles.sign(OfdTestFiles.sample(), OfdTestFiles.TAX_ISSUER_KEY_ID, standardForm);
            byte[] signedValue = signed.get("Doc_0/Signs/Sign_0/SignedValue.dat");
            // signed.get returns the array held in the map, so flipping a bit of its last byte
            // changes the signature inside the package.
            signedValue[signedValue.length - 1] ^= 1;
            assertFails(signed, false, OfdErrorType.CHECK_SIGN_ERROR);
        }
    }

    @Test
    public void referencesWithAnotherCheckMethodFail() throws Exception {
        // The references declare MD5 while their values are SM3; the altered page must still be
        // reported as a hash failure.
        Map<String, byte[]> signed = OfdTestFiles.sign(OfdTestFiles.sample(), OfdTestFiles.TAX_ISSUER_KEY_ID, false, "MD5", true);
        assertFails(OfdTestFiles.change(signed, "Doc_0/Pages/Page_0/Content.xml", "1130.00", "9130.00"), false, OfdErrorType.HASH_NOT_CORRECT);
    }

    @Test
    public void taxCheckRefusesAnotherIssuerInBothForms() throws Exception {
        for (boolean standardForm : new boolean[] { false, true }) {
            // This authority key differs from TAX_ISSUER_KEY_ID, so plain verification passes and
            // only the tax check rejects it.
            Map<String, byte[]> signed = OfdTestFiles.sign(OfdTestFiles.sample(), "0102030405060708090a0b0c0d0e0f1011121314", standardForm);
            assertTrue(OfdUtil.verifySign(OfdTestFiles.zip(signed)));
            assertFails(signed, true, OfdErrorType.SIGN_CERT_NOT_CORRECT);
        }
    }

    @Test
    public void taxCheckFindsTheIssuerInAShortExtensionList() throws Exception {
        // Without allExtensions the certificate has just its two key-identifier extensions.
        assertTrue(OfdUtil.verifySignTax(OfdTestFiles.zip(OfdTestFiles.sign(OfdTestFiles.sample(), OfdTestFiles.TAX_ISSUER_KEY_ID, false,
                "1.2.156.10197.1.401", false))));
    }

    @Test
    public void standardFormVerifies() throws Exception {
        byte[] ofd = OfdTestFiles.zip(OfdTestFiles.sign(OfdTestFiles.sample(), OfdTestFiles.TAX_ISSUER_KEY_ID, true));
        assertTrue(OfdUtil.verifySign(ofd));
        assertTrue(OfdUtil.verifySignTax(ofd));
    }

    @Test
    public void unsignedDocumentFails() throws Exception {
        // The unsigned sample has no signature entries, which is reported as a read error.
        assertFails(OfdTestFiles.sample(), false, OfdErrorType.OFD_READ_ERROR);
    }
}
