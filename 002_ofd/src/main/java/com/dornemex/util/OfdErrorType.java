/*
 * Lists the error kinds with their codes. Code 1001 marks a document that cannot be read, 2001 to
 * 2004 the signature and digest checks, and 3001 to 3003 the image and PDF conversions.
 * ConvertException and VerifyException take their text from these constants.
 */
package com.dornemex.util;

/**
 * OFD error types, each with its error code and message.
 */
public enum OfdErrorType {
    OFD_READ_ERROR("1001", "文件不是可读的OFD文档"),
    CHECK_SIGN_ERROR("2001", "验签失败"),
    HASH_NOT_CORRECT("2002", "文件摘要不一致，文件已被修改"),
    SIGN_READ_CERT_ERROR("2003", "读取签章证书失败"),
    SIGN_CERT_NOT_CORRECT("2004", "签章证书不是指定机构签发"),
    CONVERT_PNG_ERROR("3001", "转换图片失败"),
    CONVERT_PNG_TOO_LARGE("3002", "图片尺寸过大"),
    CONVERT_PDF_ERROR("3003", "转换PDF失败");

    private final String errcode;
    private final String message;

    OfdErrorType(String errcode, String message) {
        this.errcode = errcode;
        this.message = message;
    }

    public String getErrcode() {
        return errcode;
    }

    public String getMessage() {
        return message;
    }
}
