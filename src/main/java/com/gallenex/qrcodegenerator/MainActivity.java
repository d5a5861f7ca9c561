/*
 * Main screen that turns typed text into a QR code image and lets the user save it. Text, the two
 * chosen colours and the size from the download dialog are kept in fields; getFormData snapshots
 * them into a QrCodeData, and the image is loaded with Glide from the URL that object returns.
 * Downloading builds that URL again and hands it to the system DownloadManager, saving into the
 * public Downloads folder. A receiver waits for that download to finish, checks its status, and on
 * success shows an interstitial ad. On Android 6.0 and later, the storage permission must be
 * granted before downloadImage runs; if it is requested, onRequestPermissionsResult starts the
 * download once it is granted.
 */
package com.gallenex.qrcodegenerator;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.gallenex.qrcodegenerator.dom.Constants;
import com.gallenex.qrcodegenerator.dom.FileFormat;
import com.gallenex.qrcodegenerator.dom.QrCodeData;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Implements ColorPickerDialogListener so the colour picker can report the chosen colour back
 * through onColorSelected, keyed by the dialog id passed in showColorPicker.
 */
public class MainActivity extends AppCompatActivity implements ColorPickerDialogListener {

    private ScrollView mainScrollView;
    private FloatingActionButton fabCreateQrCode;
    private ImageView ivQrCode;
    private EditText txtTypeSomething;
    private AlertDialog dialogDownloadImage;
    private Animation animateShowItem, animateHideItem;
    private CardView cardViewResult;

    /**
     * Request code that onRequestPermissionsResult matches to know the answer is for the storage
     * permission.
     */
    private final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;

    /**
     * The image is square, so the same size fills both placeholders.
     */
    private final String IMAGE_SIZE_FORMAT = "%d x %d";

    /**
     * Chosen image size: the seek bar's minimum plus its progress. Both the preview and the
     * download read it through getFormData.
     */
    private int seekBarSizeValue;
    /**
     * Most recently registered download-complete receiver, cleared when that receiver unregisters
     * itself, and unregistered in onDestroy if still set.
     */
    private BroadcastReceiver mDLCompleteReceiver;
    private InterstitialAd interstitialAd;

    /**
     * Hex colour strings, set to the Constants defaults in onCreate and replaced by
     * onColorSelected.
     */
    private String selectedBackgroundColor;
    private String selectedForegroundColor;
    /**
     * Dialog ids given to the colour picker, so onColorSelected can tell which colour to update.
     */
    private final int BACKGROUND_COLOR = 1;
    private final int FOREGROUND_COLOR = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        configureInterstitial();

        selectedBackgroundColor = Constants.BACKGROUND_DEFAULT_COLOR;
        selectedForegroundColor = Constants.FOREGROUND_DEFAULT_COLOR;

        animateShowItem = AnimationUtils.loadAnimation(this, R.anim.show_item);
        animateHideItem = AnimationUtils.loadAnimation(this, R.anim.hide_item);

        mainScrollView = findViewById(R.id.mainScrollView);
        ivQrCode = findViewById(R.id.ivQrCode);
        txtTypeSomething = findViewById(R.id.txtTypeSomething);
        txtTypeSomething.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each branch only fires on a change between empty and non-empty text, so the show
                // or hide animation plays once per change, not on every keystroke.
                if (fabCreateQrCode.getVisibility() == View.VISIBLE
                        && txtTypeSomething.getText().toString().length() == 0) {
                    fabCreateQrCode.startAnimation(animateHideItem);
                    fabCreateQrCode.setVisibility(View.INVISIBLE);
                }
                if (fabCreateQrCode.getVisibility() == View.INVISIBLE
                        && txtTypeSomething.getText().toString().length() != 0) {
                    fabCreateQrCode.startAnimation(animateShowItem);
                    fabCreateQrCode.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        Button btnBackgroundColor = findViewById(R.id.btnBackgroundColor);
        btnBackgroundColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPicker(BACKGROUND_COLOR);
            }
        });

        Button btnForegroundColor = findViewById(R.id.btnForegroundColor);
        btnForegroundColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPicker(FOREGROUND_COLOR);
            }
        });

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this)
                .setTitle(R.string.download_dialog_select_size)
                .setPositiveButton(R.string.download_code_qr, null)
                .setNegativeButton(R.string.download_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        View viewDialog = LayoutInflater.from(this).inflate(R.layout.download_image_layout, null);
        final TextView selectedImageSize = viewDialog.findViewById(R.id.lblSelectedImageSize);
        SeekBar seekBarSize = viewDialog.findViewById(R.id.seekBarSize);
        // The bar's range is offset by the minimum. If the minimum were 100 and the maximum 1000,
        // the bar would run 0 to 900, and a progress of 250 would give a size of 350 x 350.
        seekBarSize.setMax(Constants.QR_CODE_MAX_SIZE - Constants.QR_CODE_MIN_SIZE);
        seekBarSize.setProgress(Constants.QR_CODE_DEFAULT_SIZE);
        seekBarSizeValue = Constants.QR_CODE_MIN_SIZE + seekBarSize.getProgress();
        selectedImageSize.setText(String.format(Locale.getDefault(), IMAGE_SIZE_FORMAT, seekBarSizeValue, seekBarSizeValue));

        seekBarSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                seekBarSizeValue = Constants.QR_CODE_MIN_SIZE + progress;
                selectedImageSize.setText(String.format(Locale.getDefault(), IMAGE_SIZE_FORMAT, seekBarSizeValue, seekBarSizeValue));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        builderSingle.setView(viewDialog);
        dialogDownloadImage = builderSingle.create();
        // The positive button is replaced in onShow because getButton only returns it once the
        // dialog is showing. The download starts at once if the permission is already held.
        // Otherwise checkPermission asks for it, and the download starts later from
        // onRequestPermissionsResult.
        dialogDownloadImage.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialogDownloadImage.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (checkPermission())
                            downloadImage();
                        dialogDownloadImage.dismiss();
                    }
                });
            }
        });

        cardViewResult = findViewById(R.id.cardViewResult);
        cardViewResult.setVisibility(View.GONE);

        Button btnDownloadImage = findViewById(R.id.btnDownloadImage);
        btnDownloadImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogDownloadImage.show();
            }
        });

        fabCreateQrCode = findViewById(R.id.fabCreateQrCode);
        fabCreateQrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchNewData();
            }
        });
        // The button starts hidden because the text box starts empty. The text watcher shows it
        // once something is typed.
        fabCreateQrCode.setVisibility(View.INVISIBLE);
    }

    private void showColorPicker(int idDialog) {
        // The picker always opens on black rather than on the current selection, with presets and
        // alpha disabled. The id passed in comes back as dialogId in onColorSelected.
        ColorPickerDialog.newBuilder()
                .setDialogType(ColorPickerDialog.TYPE_CUSTOM)
                .setAllowPresets(false)
                .setDialogId(idDialog)
                .setColor(Color.BLACK)
                .setShowAlphaSlider(false)
                .show(this);
    }

    @Override
    public void onColorSelected(int dialogId, int color) {
        switch (dialogId) {
            case BACKGROUND_COLOR:
                // For an opaque colour such as 0xFF336699, toHexString gives ff336699, and
                // substring(2) drops the alpha pair, leaving 336699.
                selectedBackgroundColor = Integer.toHexString(color).substring(2);
                break;
            case FOREGROUND_COLOR:
                selectedForegroundColor = Integer.toHexString(color).substring(2);
                break;
            default:
                // An unknown dialog id leaves both colours as they are and does not redraw the
                // code.
                return;
        }
        // The code is redrawn only when there is text, the same condition that shows the create
        // button.
        if (txtTypeSomething.getText().toString().length() != 0)
            searchNewData();
    }

    @Override
    public void onDialogDismissed(int dialogId) {

    }

    private void searchNewData() {
        // The card is hidden before the new load starts, so an earlier result is not left on
        // screen while offline or while loading.
        cardViewResult.setVisibility(View.GONE);
        if (isConnected()) {
            new QrCodeAsyncTask().execute();
        } else
            Snackbar.make(mainScrollView, getString(R.string.no_network_connection), Snackbar.LENGTH_LONG).show();
    }

    private boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, so the null check comes
        // before isConnected is called.
        return cm != null
                && cm.getActiveNetworkInfo() != null
                && cm.getActiveNetworkInfo().isConnected();
    }

    /**
     * Reads the current form on each call. A download therefore uses the text, size and colours as
     * they are at click time, even if they changed after the preview was drawn. The format is
     * always PNG.
     */
    private QrCodeData getFormData() {
        QrCodeData qrCodeData = new QrCodeData();
        qrCodeData.setText(txtTypeSomething.getText().toString());
        qrCodeData.setSize(seekBarSizeValue);
        qrCodeData.setFormat(FileFormat.png);
        qrCodeData.setBackgroundColor(selectedBackgroundColor);
        qrCodeData.setForegroundColor(selectedForegroundColor);
        return qrCodeData;
    }

    public boolean checkPermission() {
        // Below Android 6.0, permissions are granted at install, so only the second branch can run
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setCancelable(true);
                alertBuilder.setTitle(getString(R.string.permission_title));
                alertBuilder.setMessage(getString(R.string.permission_reason));
                alertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(MainActivity.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                    }
                });
                AlertDialog alert = alertBuilder.create();
                alert.show();
            } else {
                ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
            // False whenever a request or explanation is pending. The caller then skips the
            // download, and onRequestPermissionsResult takes over.
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // grantResults can be empty if the request is interrupted. Only one permission is
                // asked for, so index 0 is its result.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadImage();
                }
            }
        }
    }

    /**
     * doInBackground only gathers the form data. All view and Glide work happens in onPostExecute
     * on the main thread.
     */
    private class QrCodeAsyncTask extends AsyncTask<Void, Void, QrCodeData> {

        @Override
        protected QrCodeData doInBackground(Void... voids) {
            return getFormData();
        }

        @Override
        protected void onPostExecute(QrCodeData qrCodeData) {
            boolean error = true;
            try {
                if (qrCodeData != null) {
                    // The old image is cleared before loading, so it is not shown while the new
                    // one loads.
                    ivQrCode.setImageDrawable(null);
                    Glide.with(MainActivity.this)
                            .load(qrCodeData.getQrCodeUrl())
                            .signature(new StringSignature(Long.toString(new GregorianCalendar().getTimeInMillis())))
                            .fitCenter()
                            .into(ivQrCode)
                            .onLoadFailed(new Exception(), null);
                }
                error = false;
            } catch (Exception e) {
                // result card stays hidden
            }
            // The card is shown unless an exception was thrown while setting up the load.
            cardViewResult.setVisibility(error ? View.GONE : View.VISIBLE);
        }
    }

    private void downloadImage() {
        QrCodeData qrCodeData = getFormData();
        final DownloadManager dm;
        DownloadManager.Request request;
        final long DL_ID;

        try {
            // The DownloadManager.Request constructor throws IllegalArgumentException for URLs
            // that are not http or https. In that case the method returns without downloading or
            // telling the user.
            request = new DownloadManager.Request(Uri.parse(qrCodeData.getQrCodeUrl()));
        } catch (IllegalArgumentException e) {
            return;
        }
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setTitle(getString(R.string.app_name));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);

        Calendar now = new GregorianCalendar();
        // Calendar months start at zero, hence the +1. Each field after the year is padded to two
        // digits, giving a name shaped like yyyyMMdd_HHmmss. The extension comes from the format
        // enum's name, here png.
        String fileName = String.format(Locale.getDefault(), "%d%02d%02d_%02d%02d%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName + "." + qrCodeData.getFormat().name());
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.allowScanningByMediaScanner();

        dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // DL_ID is final so the anonymous receiver below can capture it and ignore broadcasts for
        // other downloads.
        DL_ID = dm.enqueue(request);

        mDLCompleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcast is sent for every DownloadManager download. A missing id extra
                // yields -1, which does not match this download.
                if (DL_ID == intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)) {
                    // Each download has its own receiver, released once its download has finished.
                    unregisterReceiver(this);
                    // A later download may already have replaced the field with its own receiver.
                    // The field is cleared only if it still points here, so onDestroy does not
                    // unregister a receiver twice.
                    if (mDLCompleteReceiver == this) mDLCompleteReceiver = null;
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(DL_ID);
                    Cursor c = dm.query(query);
                    // An empty cursor means the download record no longer exists, so this is
                    // reported as a failure.
                    if (!c.moveToFirst()) {
                        c.close();
                        Snackbar.make(mainScrollView, getString(R.string.download_code_qr_error), Snackbar.LENGTH_SHORT).show();
                        return;
                    }

                    int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    c.close();
                    if (status != DownloadManager.STATUS_SUCCESSFUL) {
                        Snackbar.make(mainScrollView, getString(R.string.download_code_qr_error), Snackbar.LENGTH_SHORT).show();
                        return;
                    }

                    // The ad is shown only after a successful download.
                    showInterstitial();
                }
            }
        };

        registerReceiver(mDLCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    private void showInterstitial() {
        // isLoaded stays false until the ad request started in configureInterstitial finishes.
        // Until then, nothing is shown.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
            // A new ad object is created and loaded straight after showing, so the next successful
            // download has its own ad.
            configureInterstitial();
        }
    }

    /**
     * Called from onCreate and after each ad is shown. Loading is asynchronous, so the ad may not
     * be ready by the first download.
     */
    public void configureInterstitial() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The last download's receiver stays registered until that download has finished.
        if (mDLCompleteReceiver != null) unregisterReceiver(mDLCompleteReceiver);
    }
}
