/*
 * Runs OfdUtil's public readers and converters on one file from the command line.
 */
package com.dornemex.util.ofd.example;

import com.dornemex.config.exception.VerifyException;
import com.dornemex.util.ofd.OfdUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;

/**
 * Reads an OFD file (first argument), prints its invoice data, XBRL and signature result, and
 * writes its SVG, PNG, page images and PDF into a folder (second argument, default ofd-example).
 */
public class OfdExample {
    public static void main(String[] args) throws Exception {
        // The first argument is required; without it args[0] throws.
        byte[] ofd = Files.readAllBytes(Paths.get(args[0]));
        // createDirectories also succeeds when the folder exists.
        Path out = Files.createDirectories(Paths.get(args.length > 1 ? args[1] : "ofd-example"));

        System.out.println("invoice JSON: " + OfdUtil.getInvoiceJSON(ofd));
        System.out.println("XBRL: " + OfdUtil.getXbrlStr(ofd));
        // Only a verification failure is caught and printed; the other steps let their exceptions
        // end the run.
        try {
            System.out.println("verifySign: " + OfdUtil.verifySign(ofd));
        } catch (VerifyException e) {
            System.out.println("verifySign failed: " + e.getErrcode() + " " + e.getMessage());
        }

        Files.write(out.resolve("document.svg"), OfdUtil.convertToSvg(ofd));
        Files.write(out.resolve("document.png"), OfdUtil.convertToPng(ofd));
        // Page images come as Base64 strings and are decoded to PNG files numbered from 1.
        List<Object> pages = OfdUtil.convertToMulPngStr(ofd);
        for (int i = 0; i < pages.size(); i++) {
            Files.write(out.resolve("page" + (i + 1) + ".png"), Base64.getDecoder().decode((String) pages.get(i)));
        }
        Files.write(out.resolve("document.pdf"), OfdUtil.convertToPdf(ofd));
        System.out.println("wrote document.svg, document.png, " + pages.size() + " page images and document.pdf to " + out.toAbsolutePath());
    }
}
