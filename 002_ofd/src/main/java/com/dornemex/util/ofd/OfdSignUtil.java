/*
 * Verifies one signature of an OFD package held in memory: the package is unpacked into a
 * path-to-bytes map, the signature list and signature XML are located through OfdReadUtil, each
 * referenced file's SM3 digest is checked against its CheckValue, and then the binary signed-value
 * file is parsed with BouncyCastle. Two binary layouts are handled: an outer sequence that starts
 * with an object identifier goes to checkStandardSignValue, and any other goes through the
 * seal-structure branch of checkSignValue. Both compare an embedded digest with the SM3 digest of
 * the signature XML and verify the signature with the embedded X.509 certificate's public key.
 * When taxFlag is set, both also require the certificate issuer fingerprint to equal one of two
 * fixed values.
 */
package com.dornemex.util.ofd;

import com.dornemex.config.exception.VerifyException;
import com.dornemex.util.Base64Util;
import com.dornemex.util.CompressHelper;
import com.dornemex.util.HexUtil;
import com.dornemex.util.OfdErrorType;
import com.dornemex.util.SM3Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1StreamParser;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.DLSet;
import org.bouncycastle.asn1.DLTaggedObject;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OfdSignUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(OfdSignUtil.class);
    
    /**
     * The two hex strings that an issuer fingerprint from getCertInfo must equal exactly
     * (case-sensitive) for checkCertIsTrue to pass when taxFlag is set.
     */
    private static final String EQ_TAX_FINGER_PRINT1 = "b8b09a6007ea05b7b0b7e7cb42763129971576b3";
    private static final String EQ_TAX_FINGER_PRINT2 = "1fe6cfd48fc5222a974a298a15e716c99234c4b6";
    /**
     * checkSignature maps this algorithm identifier to the JCA name SM3withSM2; any other
     * identifier string is passed to Signature.getInstance unchanged.
     */
    private static final String SM2_SIGN_OID = "1.2.156.10197.1.301.1";
    /**
     * One provider instance is passed explicitly to every Signature and CertificateFactory lookup,
     * so the provider does not have to be registered globally.
     */
    private static final BouncyCastleProvider BC_PROVIDER = new BouncyCastleProvider();

    /**
     * Returns the certificate map from checkSignValue. It is an empty map for the
     * object-identifier layout, and it may be null when the certificate could not be read and
     * taxFlag is off. fullFlag adds issuer names, validity times and subject details. Every
     * exception, including a VerifyException with its own code, is rewrapped here as
     * CHECK_SIGN_ERROR with the inner message appended.
     */
    public static Map<String, Object> verifySignAndGetCerInfo(byte[] fileBytes, boolean fullFlag, boolean taxFlag) {
        try {
            Map<String, byte[]> decompressFileMap = CompressHelper.decompress(fileBytes);

            byte[] ofdMainByte = decompressFileMap.get("OFD.xml");

            //获取所有签章路径
            String signaturesPath = OfdReadUtil.getTextByPath(ofdMainByte, "DocBody/Signatures");
            byte[] signaturesByte = decompressFileMap.get(signaturesPath);

            //解析签章路径文件并获取所有签章路径
            Element signaturesEle = OfdReadUtil.getElementByByte(signaturesByte);

            //获取最后一个签章路径的签章文件
            String maxSignId = signaturesEle.elementText("MaxSignId");
            // The chosen Signature is the one whose ID equals MaxSignId, or the first listed when
            // none matches.
            String signaturePath = getSignaturePath(maxSignId, signaturesEle);
            signaturePath = OfdReadUtil.getDirPath(signaturePath, signaturesPath);
            byte[] signatureByte = decompressFileMap.get(signaturePath);

            Element signatureEle = OfdReadUtil.getElementByByte(signatureByte);
            Element signedInfoEle = signatureEle.element("SignedInfo");
            Element referencesEle = signedInfoEle.element("References");

            //Hash一致性校验
            String checkMethod = referencesEle.attributeValue("CheckMethod");
            // Throws HASH_NOT_CORRECT on the first mismatching reference, before the binary signed
            // value is read.
            checkHashValue(referencesEle, checkMethod, decompressFileMap);

            String signedValuePath = signatureEle.elementText("SignedValue");
            signedValuePath = OfdReadUtil.getDirPath(signedValuePath, signaturePath);
            // The signed value is checked against the SM3 digest of the whole signature XML, so
            // changing that XML, including its References or CheckValues, makes the digest
            // comparison fail.
            byte[] signedValueByte = decompressFileMap.get(signedValuePath);

            //签名值一致性校验
            Map<String, Object> certMap = checkSignValue(signedValueByte, SM3Util.doDigestToBase64Str(signatureByte),
                    fullFlag, taxFlag);

            return certMap;
        } catch (Exception e) {
            throw new VerifyException(OfdErrorType.CHECK_SIGN_ERROR.getErrcode(),
                    "验签失败:" + e.getMessage());
        }
    }

    /**
     * Returns true only by completing. Every failure reaches the caller as the VerifyException
     * from verifySignAndGetCerInfo, never as false. fullFlag is false, so only the issuer
     * fingerprint is gathered.
     */
    public static boolean verifySign(byte[] fileBytes, boolean taxFlag) {
        verifySignAndGetCerInfo(fileBytes, false, taxFlag);
        return true;
    }

    /**
     * Example: with maxSignId "s2" and children s1 and s2, the result is s2's BaseLoc; with "s9"
     * or a blank value, it is s1's. A leading '/' is removed. If there are no Signature children,
     * element() returns null and dereferencing it throws, which ends as CHECK_SIGN_ERROR.
     */
    private static String getSignaturePath(String maxSignId, Element signaturesEle) {
        String signaturePath = null;
        if (maxSignId != null && !"".equals(maxSignId.trim())) {
            List<Element> signaturesEleList = signaturesEle.elements("Signature");
            for (Element signatureEle : signaturesEleList) {
                if (maxSignId.equals(signatureEle.attributeValue("ID"))) {
                    signaturePath = signatureEle.attributeValue("BaseLoc");
                    break;
                }
            }
        }

        //未找到对应签章时，取第一个签章文件路径
        if (signaturePath == null && signaturesEle != null) {
            signaturePath = signaturesEle.element("Signature").attributeValue("BaseLoc");
        }
        if (signaturePath != null && signaturePath.startsWith("/")) {
            signaturePath = signaturePath.substring(1);
        }
        return signaturePath;
    }

    /**
     * For each Reference, the file named by FileRef (leading '/' removed) is hashed and its Base64
     * SM3 digest is compared with the CheckValue text. Only the two CheckMethod values tested
     * below select SM3; any other value leaves hashValue null and fails the first reference. An
     * empty References list passes without any check.
     */
    private static void checkHashValue(Element referencesEle, String checkMethod,
                                       Map<String, byte[]> decompressFileMap) {
        List<Element> elementList = referencesEle.elements("Reference");
        for (Element referenceEle : elementList) {
            String filePath = referenceEle.attributeValue("FileRef");
            String checkValue = referenceEle.elementText("CheckValue");
            if (filePath.startsWith("/")) {
                filePath = filePath.substring(1);
            }
            byte[] fileByte = decompressFileMap.get(filePath);
            String hashValue = null;
            if ("1.2.156.10197.1.401".equals(checkMethod) ||
                    "sm3".equalsIgnoreCase(checkMethod)) {
                hashValue = SM3Util.doDigestToBase64Str(fileByte);
            }
            //Hash码不一致或无法按CheckMethod计算的时候，验签失败，抛出异常
            if (hashValue == null || !hashValue.equals(checkValue)) {
                throw new VerifyException(OfdErrorType.HASH_NOT_CORRECT);
            }
        }
    }

    /**
     * If element 1 of the outer sequence is an octet string, the certificate, algorithm and
     * signature sit at outer positions 1, 2 and 3. Otherwise the certificate and algorithm are at
     * seal-info positions 5 and 6, and the signature is at outer position 1. Certificate-reading
     * errors are fatal only with taxFlag; without it they are logged and certMap stays null, yet
     * the digest and signature checks still run. Any other exception becomes CHECK_SIGN_ERROR.
     */
    private static Map<String, Object> checkSignValue(byte[] signFileByte,
                                                              String signFileHash, boolean fullFlag, boolean taxFlag) {
        try {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(signFileByte);
            ASN1StreamParser asn1StreamParser = new ASN1StreamParser(inputStream);
            ASN1Encodable asn1Encodable = asn1StreamParser.readObject();
            ASN1Sequence asn1Sequence = (ASN1Sequence)asn1Encodable.toASN1Primitive();
            if (asn1Sequence.getObjectAt(0) instanceof ASN1ObjectIdentifier) {
                return checkStandardSignValue(asn1Sequence, signFileHash, fullFlag, taxFlag);
            }
            ASN1Sequence sealInfoSeq = (ASN1Sequence)asn1Sequence.getObjectAt(0);
            Map<String, Object> certMap = null;
            try {
            	ASN1Encodable cerObject = asn1Sequence.getObjectAt(1);
            	DEROctetString cerStr;
            	if (cerObject instanceof DEROctetString) {
            		cerStr = (DEROctetString) cerObject;
            	} else {
            		cerStr = (DEROctetString)sealInfoSeq.getObjectAt(5);
            	}
            	certMap = checkCertIsTrue(cerStr.getOctets(),
            			fullFlag, taxFlag);
            } catch (VerifyException e) {
            	if (taxFlag) {
            		throw e;
            	}
            	 LOGGER.info("获取签章证书出现异常", e);
            } catch (Exception e) {
            	if (taxFlag) {
            		throw new VerifyException(OfdErrorType.SIGN_READ_CERT_ERROR);
            	}
            	 LOGGER.info("获取签章证书出现异常", e);
            }
            
            // Seal-info element 3 carries the digest of the signature XML; its Base64 form must
            // equal signFileHash character for character.
            DERBitString hashDer = (DERBitString)sealInfoSeq.getObjectAt(3);
            String originalHash = Base64Util.base64encoder(hashDer.getBytes());
            if (!originalHash.equals(signFileHash)) {
                throw new VerifyException(OfdErrorType.HASH_NOT_CORRECT);
            }
            //签名值校验：V4的证书和算法在签名值中，此前的版本在TBS_Sign中
            boolean certOutside = asn1Sequence.getObjectAt(1) instanceof DEROctetString;
            // The signature covers the DER encoding of the whole seal-info sequence. Because the
            // X.509 factory decodes the certificate again here, the certificate must still parse
            // as X.509 even when reading its info failed above.
            checkSignature(((DEROctetString)(certOutside ? asn1Sequence.getObjectAt(1) : sealInfoSeq.getObjectAt(5))).getOctets(),
                    (certOutside ? asn1Sequence.getObjectAt(2) : sealInfoSeq.getObjectAt(6)).toString(),
                    sealInfoSeq.getEncoded(), ((DERBitString)asn1Sequence.getObjectAt(certOutside ? 3 : 1)).getBytes());
            return certMap;
        } catch (VerifyException e) {
            throw e;
        }  catch (Exception e) {
            //参考OfdErrorType.CHECK_SIGN_ERROR当前异常被规范
            throw new VerifyException(OfdErrorType.CHECK_SIGN_ERROR);
        }
    }
    
    /**
     * Navigates fixed positions. The tagged outer element 1 holds the signed-data sequence, whose
     * element 4 is a signer set; only the first signer is used. Signer element 3 holds the
     * attributes, and element 2 of those attributes has a value set whose first octet string is
     * the digest compared with signFileHash. The certificate is the first entry of the implicitly
     * tagged signed-data element 3. Always returns an empty map; the issuer fingerprint is checked
     * only with taxFlag.
     */
    private static Map<String, Object> checkStandardSignValue(ASN1Sequence asn1Sequence,
            String signFileHash, boolean fullFlag, boolean taxFlag) throws GeneralSecurityException, IOException {
        DLSequence signedDataSeq = (DLSequence)(((DLTaggedObject)asn1Sequence.getObjectAt(1)).getObject());
        DLSequence signerInfoSeq = (DLSequence)((DLSet)signedDataSeq.getObjectAt(4)).getObjectAt(0);
        DLSequence hashDataSeq = (DLSequence)((DLTaggedObject)signerInfoSeq.getObjectAt(3)).getObject();
        DLSet hashDataSet = (DLSet)((DLSequence)hashDataSeq.getObjectAt(2)).getObjectAt(1);
        byte[] hashDataBytes = ((DEROctetString)hashDataSet.getObjectAt(0)).getOctets();
        String hashDataBase64 = Base64Util.base64encoder(hashDataBytes);
        if (!hashDataBase64.equals(signFileHash)) {
            throw new VerifyException(OfdErrorType.HASH_NOT_CORRECT);
        }
        //签名值校验：签名者证书对签名属性（以SET编码）的签名
        byte[] certByte = ASN1Sequence.getInstance((ASN1TaggedObject)signedDataSeq.getObjectAt(3), false).getObjectAt(0)
                .toASN1Primitive().getEncoded();
        checkSignature(certByte, ((ASN1Sequence)signerInfoSeq.getObjectAt(4)).getObjectAt(0).toString(),
                new DLSet(hashDataSeq.toArray()).getEncoded(), ((ASN1OctetString)signerInfoSeq.getObjectAt(5)).getOctets());
        if (taxFlag) {
            checkCertIsTrue(certByte, false, taxFlag);
        }
        return new HashMap<>();
    }

    /**
     * An unknown algorithm string throws NoSuchAlgorithmException from getInstance. A false
     * verification result throws CHECK_SIGN_ERROR instead of returning.
     */
    private static void checkSignature(byte[] certByte, String algorithm, byte[] signedByte, byte[] signValue)
            throws GeneralSecurityException {
        Signature signature = Signature.getInstance(SM2_SIGN_OID.equals(algorithm) ? "SM3withSM2" : algorithm, BC_PROVIDER);
        signature.initVerify(CertificateFactory.getInstance("X.509", BC_PROVIDER)
                .generateCertificate(new ByteArrayInputStream(certByte)).getPublicKey());
        signature.update(signedByte);
        if (!signature.verify(signValue)) {
            throw new VerifyException(OfdErrorType.CHECK_SIGN_ERROR);
        }
    }

    /**
     * Returns the DER encoding of element 6 of the first element of the given sequence.
     */
    private static byte[] getCertByte(byte[] derByte) throws IOException {
        InputStream inStream = new ByteArrayInputStream(derByte);
        ASN1InputStream aIn = new ASN1InputStream(inStream);
        ASN1Sequence seq = (ASN1Sequence)aIn.readObject();
        ASN1Sequence cerSeq = (ASN1Sequence)seq.getObjectAt(0);
        ASN1Sequence cerValueSeq = (ASN1Sequence)cerSeq.getObjectAt(6);
        return cerValueSeq.getEncoded();
    }

    private static Map<String, Object> getCertInfo(byte[] certByte, boolean fullFlag) throws IOException, ParseException {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(certByte);
        ASN1StreamParser asn1StreamParser = new ASN1StreamParser(inputStream);
        ASN1Encodable asn1Encodable = asn1StreamParser.readObject();
        ASN1Sequence asn1Sequence = (ASN1Sequence)asn1Encodable.toASN1Primitive();

        ASN1Sequence tbsCertSeq = (ASN1Sequence)asn1Sequence.getObjectAt(0);
        if (tbsCertSeq.size() < 8) {
            return null;
        }
        ASN1Sequence extSeq = (ASN1Sequence)((ASN1TaggedObject)tbsCertSeq.getObjectAt(7)).getObject();
        String issuedStr = null;
        if (extSeq != null) {
            ASN1Sequence issuedSeq = null;
            if (extSeq.size() == 13) {
                issuedSeq = (ASN1Sequence)extSeq.getObjectAt(2);
            } else if (extSeq.size() > 4) {
                issuedSeq = (ASN1Sequence)extSeq.getObjectAt(4);
            }
            if (issuedSeq == null || !"2.5.29.35".equals(issuedSeq.getObjectAt(0).toString())) {
                for (int i = 0; i < extSeq.size(); i++) {
                    String identifiesStr = ((ASN1Sequence)extSeq.getObjectAt(i)).getObjectAt(0).toString();
                    if ("2.5.29.35".equals(identifiesStr)) {
                        issuedSeq = (ASN1Sequence)extSeq.getObjectAt(i);
                        break;
                    }
                }
            }
            if (issuedSeq != null) {
                issuedStr = HexUtil.encodeHexStr(((ASN1OctetString)issuedSeq.getObjectAt(1)).getOctets()).substring(8);
            }
        }
        // 返回信息
        Map<String, Object> paramMap = new HashMap<>();
        Map<String, String> issuedMap = new HashMap<>();
        issuedMap.put("FINGER_PRINT", issuedStr);
        // Issuer (TBS 3) and subject (TBS 5) names are read by RDN position 0, 1 and 2 and stored
        // as C, OU and CN; the attribute types are not checked. Validity times are stored as epoch
        // milliseconds in string form.
        if (fullFlag) {
        	// 制证机构信息
        	ASN1Sequence issuedSeq = (ASN1Sequence) tbsCertSeq.getObjectAt(3);
        	String issuedCStr = getCertInfoStrBySeq(issuedSeq, 0);
            String issuedOUStr = getCertInfoStrBySeq(issuedSeq, 1);
            String issuedCNStr = getCertInfoStrBySeq(issuedSeq, 2);
            issuedMap.put("C", issuedCStr);
            issuedMap.put("OU", issuedOUStr);
            issuedMap.put("CN", issuedCNStr);
            
            // 有效期
            ASN1Sequence validitySeq = (ASN1Sequence) tbsCertSeq.getObjectAt(4);
            Date certStartDate = ((ASN1UTCTime)validitySeq.getObjectAt(0)).getDate();
            Date certEndDate = ((ASN1UTCTime)validitySeq.getObjectAt(1)).getDate();
            issuedMap.put("START_TIME", String.valueOf(certStartDate.getTime()));
            issuedMap.put("END_TIME", String.valueOf(certEndDate.getTime()));
            
            // 证书用户
            ASN1Sequence useSeq = (ASN1Sequence) tbsCertSeq.getObjectAt(5);
             String useCStr = getCertInfoStrBySeq(useSeq, 0);
             String useOUStr = getCertInfoStrBySeq(useSeq, 1);
             String useCNStr = getCertInfoStrBySeq(useSeq, 2);
             Map<String, String> userMap = new HashMap<>();
             userMap.put("C", useCStr);
             userMap.put("OU", useOUStr);
             userMap.put("CN", useCNStr);
             // The subject fingerprint is taken from extension index 3 whatever its identifier,
             // with the first 4 hex characters dropped.
             String userStr = HexUtil.encodeHexStr(((ASN1OctetString)((ASN1Sequence)
            		 extSeq.getObjectAt(3)).getObjectAt(1)).getOctets()).substring(4);
             userMap.put("FINGER_PRINT", userStr);
             paramMap.put("userInfo", userMap);
        }
        paramMap.put("issuedInfo", issuedMap);
        return paramMap;
    }

    /**
     * Turns getCertInfo parse errors into SIGN_READ_CERT_ERROR. With taxFlag, a null fingerprint
     * also fails. If getCertInfo returned null, certInfoMap.get throws NullPointerException, which
     * the callers turn into SIGN_READ_CERT_ERROR or CHECK_SIGN_ERROR.
     */
    private static Map<String, Object> checkCertIsTrue(byte[] certByte, boolean fullFlag, boolean taxFlag) {
        Map<String, Object> certInfoMap = null;
        try {
        	certInfoMap = getCertInfo(certByte, fullFlag);
        } catch (IOException | ParseException e) {
            throw new VerifyException(OfdErrorType.SIGN_READ_CERT_ERROR);
        }
        // 校验发证机构指纹是否为指定证书
        if (taxFlag) {
        	 Map<String, Object> issuedInfoMap = (Map<String, Object>) certInfoMap.get("issuedInfo");
        	 String issuedStr = (String) issuedInfoMap.get("FINGER_PRINT");
            if (!EQ_TAX_FINGER_PRINT1.equals(issuedStr) && !EQ_TAX_FINGER_PRINT2.equals(issuedStr)) {
                throw new VerifyException(OfdErrorType.SIGN_CERT_NOT_CORRECT);
            }
        }
        return certInfoMap;
    }
    
    /**
     * Returns the value (element 1) of the first attribute in the RDN set at position index, or
     * null when the name has no such position; for example, index 2 on a two-RDN name gives null.
     */
    private static String getCertInfoStrBySeq(ASN1Sequence nameSeq, int index) {
    	String str = null;
    	if (nameSeq != null && nameSeq.size() > index) {
            str = ((ASN1Sequence)((ASN1Set)nameSeq.getObjectAt(index)).getObjectAt(0)).getObjectAt(1).toString();
        }
    	return str;
    }
}
