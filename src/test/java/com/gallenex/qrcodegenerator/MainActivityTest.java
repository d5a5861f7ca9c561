/*
 * Drives MainActivity under Robolectric against a QR-code HTTP server on the loopback address,
 * covering the form, the preview, colour choice, the size dialog, the storage permission and
 * download completion. The server and its request log are static and shared by all tests, so the
 * server starts once per class and the log is cleared before each test, which gets a fresh
 * activity. Helpers wrap the main-looper idling that posted work needs: downloadGranted chains
 * typing, the size dialog and a granted permission into one enqueued download, and
 * completeDownload plays the system's completion broadcast.
 */
package com.gallenex.qrcodegenerator;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.gallenex.qrcodegenerator.dom.Constants;
import com.google.android.gms.ads.InterstitialAd;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import qrcodeapi.QrCodeApiServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Static so one server serves every test; its requests list records each query's decoded
     * parameters.
     */
    private static QrCodeApiServer server;
    private MainActivity activity;

    @BeforeClass
    public static void startApi() throws Exception {
        // Port 0 lets the system pick a free port, which getUrl then reports.
        server = new QrCodeApiServer(0);
        // QrCodeData.getQrCodeUrl reads this property on each call, so every URL the activity
        // builds points at the local server.
        System.setProperty(Constants.QR_CODE_API_URL_PROPERTY, server.getUrl());
    }

    @AfterClass
    public static void stopApi() {
        server.stop();
        // Cleared so later classes in the same JVM, such as QrCodeDataTest, which expects the
        // default base URL, see the constant again.
        System.clearProperty(Constants.QR_CODE_API_URL_PROPERTY);
    }

    @Before
    public void setUp() {
        // The list outlives each test, so clearing it makes index 0 the current test's first
        // request.
        server.requests.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private void type(String text) {
        // The explicit type argument is needed because the result isn't assigned to a typed
        // variable.
        this.<EditText>view(R.id.txtTypeSomething).setText(text);
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about ten seconds, idling the main looper each round so
        // callbacks posted from background work run.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Fails the test if the condition never became true within those rounds.
        assertTrue(done.getAsBoolean());
    }

    private String snackbarText() {
        // Idling first lets a pending snackbar appear; null means no snackbar view exists.
        shadowOf(getMainLooper()).idle();
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private AlertDialog openSizeDialog(int progress) {
        view(R.id.btnDownloadImage).performClick();
        shadowOf(getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The image size is QR_CODE_MIN_SIZE plus the progress, so 150 gives 250 pixels and 0
        // gives 100.
        dialog.<SeekBar>findViewById(R.id.seekBarSize).setProgress(progress);
        return dialog;
    }

    private DownloadManager.Request downloadGranted() {
        type("Hello world");
        openSizeDialog(150).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        activity.onRequestPermissionsResult(1, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The first enqueued request; a second call in the same test leaves its request at index
        // 1.
        return shadowOf(activity.getSystemService(DownloadManager.class)).getRequest(0);
    }

    private void completeDownload(long id) {
        // The extra id selects which download the activity checks; idling lets its receiver run.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void launchShowsFormWithFabHiddenAndNoResult() {
        assertEquals(View.INVISIBLE, view(R.id.fabCreateQrCode).getVisibility());
        assertEquals(View.GONE, view(R.id.cardViewResult).getVisibility());
    }

    @Test
    public void typingShowsFabAndEmptyingHidesIt() {
        type("Hello");
        assertEquals(View.VISIBLE, view(R.id.fabCreateQrCode).getVisibility());
        type("");
        assertEquals(View.INVISIBLE, view(R.id.fabCreateQrCode).getVisibility());
    }

    @Test
    public void fabLoadsPreviewFromApi() throws Exception {
        // The space and the & check that the text survives URL encoding and the server's decoding
        // unchanged.
        type("Hello world & more");
        view(R.id.fabCreateQrCode).performClick();
        ImageView image = view(R.id.ivQrCode);
        // The image loads asynchronously, so the test polls until a drawable is set.
        waitFor(() -> image.getDrawable() != null);
        assertEquals(View.VISIBLE, view(R.id.cardViewResult).getVisibility());
        assertEquals("Hello world & more", server.requests.get(0).get("data"));
    }

    @Test
    public void fabWithoutNetworkShowsSnackbar() {
        // A null active network simulates having no connection.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        type("Hello");
        view(R.id.fabCreateQrCode).performClick();
        assertEquals(activity.getString(R.string.no_network_connection), snackbarText());
        assertEquals(View.GONE, view(R.id.cardViewResult).getVisibility());
    }

    @Test
    public void chosenColoursRegenerateCodeOnlyWithText() throws Exception {
        view(R.id.btnBackgroundColor).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof ColorPickerDialog);

        // Dialog id 1 sets the background and 2 the foreground; the 0xFF alpha byte is dropped and
        // the rest sent as six lowercase hex digits, so 0xFF1A2B3C becomes bgcolor 1a2b3c.
        activity.onColorSelected(1, 0xFF1A2B3C);
        activity.onColorSelected(2, 0xFF445566);
        // The pause and idle give a request time to reach the server before asserting that none
        // came while the text was empty.
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        assertTrue(server.requests.isEmpty());

        type("Hello");
        // Once text is present a colour choice regenerates the code; this foreground replaces the
        // earlier 445566.
        activity.onColorSelected(2, 0xFF778899);
        waitFor(() -> !server.requests.isEmpty());
        Map<String, String> request = server.requests.get(0);
        assertEquals("1a2b3c", request.get("bgcolor"));
        assertEquals("778899", request.get("color"));
    }

    @Test
    public void sizeDialogShowsBarSizeAndMovedSizeReachesDownload() {
        view(R.id.btnDownloadImage).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView label = dialog.findViewById(R.id.lblSelectedImageSize);
        // Default progress 200 plus the minimum 100 gives 300.
        assertEquals("300 x 300", label.getText().toString());
        SeekBar bar = dialog.findViewById(R.id.seekBarSize);
        // Maximum progress is 900, so the label shows 1000 x 1000.
        bar.setProgress(bar.getMax());
        assertEquals(Constants.QR_CODE_MAX_SIZE + " x " + Constants.QR_CODE_MAX_SIZE, label.getText().toString());
        dialog.dismiss();

        // downloadGranted moves the bar to 150, so the download asks for 250x250.
        Uri uri = shadowOf(downloadGranted()).getUri();
        assertEquals("250x250", uri.getQueryParameter("size"));
    }

    @Test
    public void grantedPermissionEnqueuesDownloadOfQrCode() {
        // A zone where it is now 14:xx, so that the name's hour must be the hour of the day.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.HOUR_OF_DAY);
        TimeZone zone = TimeZone.getDefault();
        // Offset 14 minus the UTC hour puts local time at 14:xx; for example UTC 3 gives GMT+11,
        // and offsets stay between GMT-9 and GMT+14.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT%+d", 14 - utcHour)));
        DownloadManager.Request request;
        String dateAndHour;
        try {
            request = downloadGranted();
            // Formatted inside the changed zone, right after the download, so it carries the same
            // date and hour as the file name.
            dateAndHour = new SimpleDateFormat("yyyyMMdd_HH", Locale.ROOT).format(new Date());
        } finally {
            // Restored in finally so later tests keep the JVM's zone even if the download step
            // throws.
            TimeZone.setDefault(zone);
        }
        assertEquals(WRITE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, shadowOf(activity.getSystemService(DownloadManager.class)).getRequestCount());
        assertEquals("Hello world", shadowOf(request).getUri().getQueryParameter("data"));
        Uri destination = shadowOf(request).getDestination();
        assertTrue(destination.getPath().startsWith(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()));
        // The expected name is the date, an underscore, the hour, four more digits and .png.
        assertTrue(destination.getLastPathSegment().matches(dateAndHour + "\\d{4}\\.png"));
    }

    @Test
    public void deniedPermissionEnqueuesNothingAndDeclinedShowsRationale() {
        type("Hello");
        openSizeDialog(0).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        activity.onRequestPermissionsResult(1, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(0, shadowOf(activity.getSystemService(DownloadManager.class)).getRequestCount());

        // With a rationale due, pressing the positive button shows the explanation dialog instead.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        openSizeDialog(0).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rationale.isShowing());
        assertEquals(activity.getString(R.string.permission_reason),
                rationale.<TextView>findViewById(android.R.id.message).getText().toString());
    }

    @Test
    public void failedDownloadShowsErrorAndNextSuccessShowsInterstitial() {
        shadowOf(downloadGranted()).setStatus(DownloadManager.STATUS_FAILED);
        // Id 1 matches no enqueued download, so no snackbar appears; the failed download carries
        // id 0.
        completeDownload(1);
        assertEquals(null, snackbarText());
        completeDownload(0);
        assertEquals(activity.getString(R.string.download_code_qr_error), snackbarText());

        downloadGranted();
        shadowOf(shadowOf(activity.getSystemService(DownloadManager.class)).getRequest(1)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The private field is read by reflection before completion, to compare with its value
        // afterwards.
        InterstitialAd shown = ReflectionHelpers.getField(activity, "interstitialAd");
        completeDownload(1);
        InterstitialAd next = ReflectionHelpers.getField(activity, "interstitialAd");
        // show() clears loaded on the ad that was shown, and the field now holds a different,
        // loaded instance.
        assertFalse(shown.isLoaded());
        assertTrue(next.isLoaded());
        assertNotSame(shown, next);
    }
}
