package com.gallenex.qrcodegenerator.dom;

public class Constants {

    /**
     * Colours as six hex RGB digits, the form onColorSelected stores.
     */
    public static final String BACKGROUND_DEFAULT_COLOR = "ffffff";
    public static final String FOREGROUND_DEFAULT_COLOR = "000000";

    /**
     * The size seek bar runs from 0 to QR_CODE_MAX_SIZE - QR_CODE_MIN_SIZE and starts at
     * QR_CODE_DEFAULT_SIZE; the image size is QR_CODE_MIN_SIZE plus its position, so from 100 to
     * 1000 pixels, the API's range.
     */
    public static final int QR_CODE_MIN_SIZE = 100;
    public static final int QR_CODE_MAX_SIZE = 1000;
    public static final int QR_CODE_DEFAULT_SIZE = 200;

    /**
     * Base URL of the QR-code image web API; the system property QR_CODE_API_URL_PROPERTY, when
     * set, points it elsewhere, such as the replacement in stubs/ on this machine.
     */
    public static final String QR_CODE_API_URL = "https://api.qrserver.com/v1/create-qr-code/";
    public static final String QR_CODE_API_URL_PROPERTY = "qrcode.api.url";
}
