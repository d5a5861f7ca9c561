package com.gallenex.qrcodegenerator.dom;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * What the form holds: the text to encode, the image size in pixels, its format and both colours
 * as hex RGB.
 */
public class QrCodeData {

    private String text;
    private int size;
    private FileFormat format;
    private String backgroundColor;
    private String foregroundColor;

    public void setText(String text) {
        this.text = text;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public FileFormat getFormat() {
        return format;
    }

    public void setFormat(FileFormat format) {
        this.format = format;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setForegroundColor(String foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    /**
     * URL of the image of this code at the QR-code API, the text URL-encoded.
     */
    public String getQrCodeUrl() {
        try {
            return System.getProperty(Constants.QR_CODE_API_URL_PROPERTY, Constants.QR_CODE_API_URL)
                    + "?data=" + URLEncoder.encode(text, "UTF-8")
                    + "&size=" + size + "x" + size
                    + "&color=" + foregroundColor
                    + "&bgcolor=" + backgroundColor
                    + "&format=" + format.name();
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
