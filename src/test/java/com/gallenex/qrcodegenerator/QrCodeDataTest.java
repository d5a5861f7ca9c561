/*
 * Checks that getQrCodeUrl joins the base URL with the form-encoded text, a square WxH size, both
 * colours and the format name.
 */
package com.gallenex.qrcodegenerator;

import static org.junit.Assert.assertEquals;

import com.gallenex.qrcodegenerator.dom.Constants;
import com.gallenex.qrcodegenerator.dom.FileFormat;
import com.gallenex.qrcodegenerator.dom.QrCodeData;

import org.junit.Test;

public class QrCodeDataTest {

    @Test
    public void urlCarriesEncodedTextSizeColoursAndFormat() {
        QrCodeData data = new QrCodeData();
        data.setText("Hello world & more");
        data.setSize(250);
        data.setFormat(FileFormat.png);
        data.setBackgroundColor("1a2b3c");
        data.setForegroundColor("445566");
        // Expects the default base URL, so it holds only while qrcode.api.url is unset; a space
        // becomes + and & becomes %26.
        assertEquals(Constants.QR_CODE_API_URL
                        + "?data=Hello+world+%26+more&size=250x250&color=445566&bgcolor=1a2b3c&format=png",
                data.getQrCodeUrl());
    }
}
