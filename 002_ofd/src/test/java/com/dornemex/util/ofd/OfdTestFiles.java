/*
 * Builds OFD packages for the tests as maps from zip entry path to bytes. sample reads the test
 * resource folder, change edits one entry, sign adds the three signature entries, and zip packs a
 * map into OFD bytes. TreeMaps keep the entries in path order, so the reference list and the zip
 * order depend only on the names. sign first writes Signature.xml over the files it is given. It
 * then makes a fresh SM2 key and a certificate signed by that same key, and encodes the signed
 * value of Signature.xml in the chosen form.
 */
package com.dornemex.util.ofd;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.encoders.Hex;

/**
 * Builds test OFD packages: the sample folder in the test resources, zipped, and signed in the seal
 * form or the standard (CMS) form.
 */
class OfdTestFiles {
    /**
     * This instance is passed to every getInstance call and builder, so the SM2 and SM3 algorithms
     * come from Bouncy Castle whatever providers are installed.
     */
    static final BouncyCastleProvider BC = new BouncyCastleProvider();
    /**
     * Forty hex digits, a 20-byte authority key identifier; the tests treat it as the issuer that
     * the tax check accepts.
     */
    static final String TAX_ISSUER_KEY_ID = "b8b09a6007ea05b7b0b7e7cb42763129971576b3";

    static Map<String, byte[]> sample() throws Exception {
        // Paths.get on the resource URI needs the resources to be plain files on disk.
        Path root = Paths.get(OfdTestFiles.class.getResource("/sample").toURI());
        Map<String, byte[]> files = new TreeMap<>();
        try (Stream<Path> paths = Files.walk(root)) {
            // The stream's iterator is cast to Iterable so a for-each loop can call readAllBytes,
            // which throws a checked IOException.
            for (Path path : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
                // Backslashes become slashes so keys have the zip form on every platform, for
                // example Doc_0/Pages/Page_0/Content.xml.
                files.put(root.relativize(path).toString().replace('\\', '/'), Files.readAllBytes(path));
            }
        }
        return files;
    }

    static byte[] zip(Map<String, byte[]> files) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream writes the zip's central directory, so toByteArray must come after
        // this block.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue());
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Replaces text in one file of the package.
     */
    static Map<String, byte[]> change(Map<String, byte[]> files, String path, String regex, String replacement) {
        // regex is a Java regular expression, so a dot in "1130.00" matches any character and ".*"
        // stops at line ends. The given map is changed and returned; a path it lacks gives null
        // bytes and the String constructor throws.
        files.put(path, new String(files.get(path), StandardCharsets.UTF_8).replaceAll(regex, replacement).getBytes(StandardCharsets.UTF_8));
        return files;
    }

    /**
     * SM3 digests are 32 bytes.
     */
    static byte[] sm3(byte[] bytes) throws Exception {
        return MessageDigest.getInstance("SM3", BC).digest(bytes);
    }

    static Map<String, byte[]> sign(Map<String, byte[]> files, String issuerKeyId, boolean standardForm) throws Exception {
        // Defaults to the check method string used across the tests and a certificate with all
        // extensions.
        return sign(files, issuerKeyId, standardForm, "1.2.156.10197.1.401", true);
    }

    /**
     * Adds Signatures.xml, a Signature.xml over every file (SM3 check values, checkMethod declared)
     * and its signed value, from a new SM2 key whose certificate names issuerKeyId (hex) as its
     * authority key; without allExtensions the certificate has only its key identifiers.
     */
    static Map<String, byte[]> sign(Map<String, byte[]> files, String issuerKeyId, boolean standardForm, String checkMethod,
            boolean allExtensions) throws Exception {
        // One Reference per given file, with FileRef taken from the package root and the Base64
        // SM3 of its bytes. The signature entries are added later, so they are not covered.
        StringBuilder references = new StringBuilder();
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            references.append("<ofd:Reference FileRef=\"/").append(file.getKey()).append("\"><ofd:CheckValue>")
                    .append(Base64.getEncoder().encodeToString(sm3(file.getValue()))).append("</ofd:CheckValue></ofd:Reference>");
        }
        // The standard form names the signed value by an absolute path and the seal form by a name
        // relative to Signature.xml; OfdReadUtil.getDirPath resolves both to
        // Doc_0/Signs/Sign_0/SignedValue.dat.
        byte[] signature = ("<ofd:Signature xmlns:ofd=\"http://www.ofdspec.org/2016\"><ofd:SignedInfo>"
                + "<ofd:References CheckMethod=\"" + checkMethod + "\">" + references + "</ofd:References></ofd:SignedInfo>"
                + "<ofd:SignedValue>" + (standardForm ? "/Doc_0/Signs/Sign_0/" : "") + "SignedValue.dat</ofd:SignedValue></ofd:Signature>")
                .getBytes(StandardCharsets.UTF_8);

        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
        generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        // Each call makes a new key, so the subject fingerprint changes from run to run.
        KeyPair key = generator.generateKeyPair();
        // This signer signs the certificate below and the signed value, so the certificate carries
        // the issuer name Test CA but is signed by its own key.
        ContentSigner signer = new JcaContentSignerBuilder("SM3withSM2").setProvider(BC).build(key.getPrivate());
        X500Name issuer = new X500Name("C=CN,OU=Test Issuer,CN=Test CA");
        // Serial 1; valid from the epoch until 2000000000000 milliseconds after it.
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, BigInteger.ONE, new Date(0), new Date(2000000000000L),
                new X500Name("C=CN,OU=Seller,CN=Test Seal"), key.getPublic());
        if (allExtensions) {
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature))
                    .addExtension(Extension.basicConstraints, false, new BasicConstraints(false))
                    .addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_codeSigning));
        }
        X509CertificateHolder cert = builder
                .addExtension(Extension.subjectKeyIdentifier, false, new SubjectKeyIdentifier(sm3(key.getPublic().getEncoded())))
                .addExtension(Extension.authorityKeyIdentifier, false, new AuthorityKeyIdentifier(Hex.decode(issuerKeyId)))
                .build(signer);

        byte[] signedValue;
        if (standardForm) {
            // Detached CMS (generate is given false), so Signature.xml itself is not stored in the
            // signed value. The certificate is added to the structure.
            CMSSignedDataGenerator cms = new CMSSignedDataGenerator();
            // signed attributes as the standard form has them: content type, signing time, message digest
            cms.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(BC).build())
                    .setSignedAttributeGenerator(params -> new AttributeTable(new DERSet(new ASN1Encodable[] {
                        new Attribute(CMSAttributes.contentType, new DERSet((ASN1ObjectIdentifier) params.get(CMSAttributeTableGenerator.CONTENT_TYPE))),
                        new Attribute(CMSAttributes.signingTime, new DERSet(new Time(new Date()))),
                        new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString((byte[]) params.get(CMSAttributeTableGenerator.DIGEST)))) })))
                    .build(signer, cert));
            cms.addCertificate(cert);
            signedValue = cms.generate(new CMSProcessableByteArray(signature), false).toASN1Structure().getEncoded(ASN1Encoding.DER);
        } else {
            // The seal-form content to sign: the integer 4, a sequence with "seal", the current
            // time, the SM3 digest of Signature.xml and that file's path. Its DER bytes are
            // signed, then wrapped with the certificate, an object identifier and the signature.
            DERSequence toSign = new DERSequence(new ASN1Encodable[] { new ASN1Integer(4), new DERSequence(new DERIA5String("seal")),
                new DERGeneralizedTime(new Date()), new DERBitString(sm3(signature)), new DERIA5String("/Doc_0/Signs/Sign_0/Signature.xml") });
            Signature sm2 = Signature.getInstance("SM3withSM2", BC);
            sm2.initSign(key.getPrivate());
            sm2.update(toSign.getEncoded(ASN1Encoding.DER));
            signedValue = new DERSequence(new ASN1Encodable[] { toSign, new DEROctetString(cert.getEncoded()),
                new ASN1ObjectIdentifier("1.2.156.10197.1.501"), new DERBitString(sm2.sign()) }).getEncoded(ASN1Encoding.DER);
        }

        // Copies the input, so the map given to sign stays unchanged.
        Map<String, byte[]> signed = new TreeMap<>(files);
        // Lists the one signature, ID 1, with MaxSignId 1 and an absolute BaseLoc.
        signed.put("Doc_0/Signs/Signatures.xml", ("<ofd:Signatures xmlns:ofd=\"http://www.ofdspec.org/2016\"><ofd:MaxSignId>1</ofd:MaxSignId>"
                + "<ofd:Signature ID=\"1\" BaseLoc=\"/Doc_0/Signs/Sign_0/Signature.xml\"/></ofd:Signatures>").getBytes(StandardCharsets.UTF_8));
        signed.put("Doc_0/Signs/Sign_0/Signature.xml", signature);
        signed.put("Doc_0/Signs/Sign_0/SignedValue.dat", signedValue);
        return signed;
    }
}
