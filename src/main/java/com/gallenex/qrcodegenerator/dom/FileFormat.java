package com.gallenex.qrcodegenerator.dom;

/**
 * Image formats of the QR-code API; the constant name is both the API's format parameter and the
 * file extension.
 */
public enum FileFormat {
    png
}
