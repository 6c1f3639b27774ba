/*
 * Activity that the app's screens extend. It loads the shared Settings, translates layout texts,
 * manages a loading dialog and alerts, saves photos as a background image and reacts to
 * BackgroundValues broadcasts. The receiver is registered in onResume and removed in onPause, so
 * only the foreground screen stores new values and calls updateValues. Subclasses override
 * updateValues to refresh their own views; initBackground shows a screen's saved photo.
 */
package at.zaltano.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Map;

import org.json.JSONObject;

public class Base extends Activity implements Constants {
    /**
     * Static across all subclasses; it is raised in onStart and lowered in onStop, so it counts
     * the activities currently started.
     */
    public static int numActivities = 0;
    ImageView backButton;
    /**
     * Camera target read when REQUEST_PHOTO returns, so it must be set before that result
     * arrives.
     */
    Uri file;
    long lastUpdate;
    ProgressDialog pd;
    Map<String, String> queue;
    JSONObject result;
    Settings settings;
    Map<String, String> urls;
    /**
     * addPhoto saves the image as IDM/<backgroundName>.jpg on external storage.
     */
    String backgroundName = "";
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BackgroundValues.BROADCAST_ACTION)) {
                Base.this.log("update values");
                try {
                    // Values are saved before updateValues runs, so the hook sees the new data. A
                    // bad payload skips the save, but updateValues is still called.
                    Base.this.settings.values = new JSONObject(intent.getStringExtra("values"));
                    Base.this.settings.save();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Base.this.log("values: " + Base.this.settings.values);
                Base.this.updateValues();
            } else if (intent.getAction().equals(BackgroundValues.BROADCAST_ACTION_OFFLINE)) {
                Base.this.log("installation offline");
                // An offline installation sends the user to the installation list with the offline
                // extra set.
                Intent listIntent = new Intent(Base.this.getApplicationContext(), InstallationListActivity.class);
                listIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                listIntent.putExtra("offline", true);
                Base.this.startActivity(listIntent);
            }
        }
    };

    /**
     * Discards its argument, so every log call here produces no output.
     */
    public void log(Object obj) {
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The application object is cast, so the app's application class must be Settings.
        this.settings = (Settings) getApplicationContext();
        this.settings.load();
        // Applies to every screen while the portrait_only resource is true, except NavProActivity.
        if (!(this instanceof NavProActivity) && getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Locale.names and Utils.context are static, so later lookups use the values of the most
        // recently created activity.
        Locale.names = this.settings.names;
        Utils.context = this;
        this.lastUpdate = 0L;
        // Translates only if a view with id layout already exists at this point.
        initLocale();
        this.backButton = findViewById(R.id.backButton);
        if (this.backButton != null) {
            this.backButton.setVisibility(View.VISIBLE);
        }
        log("selected installation base: " + this.settings.installation);
        // A missing name field or title view throws here and is ignored, leaving the title unset.
        try {
            setHeadTitle(this.settings.installation.getString("name"));
        } catch (Exception e) {
        }
    }

    /**
     * Shows the picture saved by addPhoto, IDM/<backgroundName>.jpg, in the screen's background view
     * when both exist.
     */
    public void initBackground() {
        File file = new File(new File(Environment.getExternalStorageDirectory(), "IDM"), this.backgroundName + ".jpg");
        ImageView background = (ImageView) findViewById(R.id.background);
        if (background != null && file.exists()) {
            background.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
        }
    }

    /**
     * Lets the user take a picture (REQUEST_PHOTO, written to file) or pick one from the device
     * (REQUEST_PHOTO_FROM_DEVICE); onActivityResult saves it as this screen's background.
     */
    public void changeBackground(View view) {
        CharSequence[] items = {Locale.get("app_camera"), Locale.get("app_gallery")};
        new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int item) {
                if (item == 0) {
                    Base.this.file = Uri.fromFile(new File(getExternalCacheDir(), "photo.jpg"));
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Base.this.file);
                    startActivityForResult(intent, REQUEST_PHOTO);
                } else {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    startActivityForResult(intent, REQUEST_PHOTO_FROM_DEVICE);
                }
            }
        }).create().show();
    }

    public void setHeadTitle(String title) {
        ((TextView) findViewById(R.id.title)).setText(title);
    }

    public void initLocale() {
        ViewGroup viewGroup = (ViewGroup) findViewById(R.id.layout);
        if (viewGroup != null) {
            parseView(viewGroup);
        }
    }

    /**
     * Walks the tree recursively. For each text it removes every locale_ occurrence and passes the
     * rest to Locale.get. Button, RadioButton and EditText all extend TextView, so several
     * branches run for them, each feeding the previous branch's result back into Locale.get.
     */
    private void parseView(ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ViewGroup) {
                log(child.getClass().getName() + " is a viewgroup");
                parseView((ViewGroup) child);
            } else {
                log(child.getClass().getName() + " is a view");
                if (child instanceof Button) {
                    Button button = (Button) child;
                    button.setText(Locale.get(button.getText().toString().replace("locale_", "")));
                }
                if (child instanceof TextView) {
                    TextView textView = (TextView) child;
                    textView.setText(Locale.get(textView.getText().toString().replace("locale_", "")));
                }
                if (child instanceof RadioButton) {
                    RadioButton radioButton = (RadioButton) child;
                    radioButton.setText(Locale.get(radioButton.getText().toString().replace("locale_", "")));
                }
                if (child instanceof EditText && ((EditText) child).getHint() != null) {
                    EditText editText = (EditText) child;
                    editText.setHint(Locale.get(editText.getHint().toString().replace("locale_", "")));
                }
            }
        }
    }

    public void addPhoto(Bitmap bitmap) {
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        float bitmapHeight = bitmap.getHeight();
        float bitmapWidth = bitmap.getWidth();
        float ratio = bitmapWidth / bitmapHeight;
        // scale down to fit the display, keeping the aspect ratio
        if (bitmapWidth > width || bitmapHeight > height) {
            // Picks the limiting side by comparing aspect ratios, using a 1080x1920 display as an
            // example. A 2160x1440 bitmap has ratio 1.5, above 0.5625, and becomes 1080x720. A
            // 1000x4000 bitmap has ratio 0.25 and becomes 480x1920. Bitmaps that already fit keep
            // their size.
            if (ratio < (float) width / height) {
                bitmapWidth *= height / bitmapHeight;
                bitmapHeight = height;
            } else {
                bitmapHeight *= width / bitmapWidth;
                bitmapWidth = width;
            }
        }
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmapWidth), Math.round(bitmapHeight), false);
        try {
            File file = new File(Environment.getExternalStorageDirectory(), "IDM");
            if (!file.exists()) {
                file.mkdirs();
            }
            // Overwrites any earlier file of that name, and initBackground runs only after a
            // successful save.
            FileOutputStream fileOutputStream = new FileOutputStream(new File(file, this.backgroundName + ".jpg"));
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
            fileOutputStream.close();
            log("saved");
            initBackground();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only RESULT_OK is handled. REQUEST_PHOTO reads the camera image from file, deletes it
        // and saves a scaled copy. REQUEST_PHOTO_FROM_DEVICE decodes the image at the returned
        // intent's data URI. Failures are only printed.
        if (requestCode == REQUEST_PHOTO && resultCode == RESULT_OK) {
            log("fetched photo");
            try {
                getContentResolver().notifyChange(this.file, null);
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), this.file);
                new File(this.file.getPath()).delete();
                addPhoto(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == REQUEST_PHOTO_FROM_DEVICE && resultCode == RESULT_OK && intent != null) {
            log("fetched photo from device");
            try {
                InputStream inputStream = getContentResolver().openInputStream(intent.getData());
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inTempStorage = new byte[16384];
                addPhoto(BitmapFactory.decodeStream(inputStream));
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void startLoading() {
        startLoading(this, "Laden", "Bitte warten");
    }

    public void startLoading(Context context) {
        startLoading(context, "Laden", "Bitte warten");
    }

    public void startLoading(Context context, String title, String message) {
        // Shows at most one dialog, which cannot be cancelled. While pd is set, further calls do
        // nothing, and finishLoading clears pd so the next call can show again.
        if (this.pd == null) {
            this.pd = ProgressDialog.show(context, title, message, true, false);
        }
    }

    public void refresh() {
        Utils.clearCache();
    }

    public void finishLoading() {
        if (this.pd != null) {
            this.pd.dismiss();
            this.pd = null;
        }
    }

    public void failedLoading() {
        failedLoading(this);
    }

    public void failedLoading(Context context) {
        // Fixed German text that is not passed through Locale.
        showAlert("Fehler", "Leider ist ein Fehler aufgetreten. Bitte versuchen Sie es sp\u00e4ter erneut und \u00fcberpr\u00fcfen Sie Ihre Internetverbindung.", context);
    }

    public void showAlert(String title, String message) {
        showAlert(title, message, this);
    }

    public void showAlert(String title, String message, Context context) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.cancel();
            }
        });
        alertDialog.show();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        window.setFormat(PixelFormat.RGBA_8888);
        window.addFlags(WindowManager.LayoutParams.FLAG_DITHER);
    }

    public void updateValues() {
        log("Base updateValues");
    }

    public void logout(View view) {
        log("logout");
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("logout", true);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.settings = (Settings) getApplicationContext();
        this.settings.load();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BackgroundValues.BROADCAST_ACTION);
        intentFilter.addAction(BackgroundValues.BROADCAST_ACTION_OFFLINE);
        // Paired with onPause, so broadcasts reach this activity only while it is in front.
        registerReceiver(this.broadcastReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(this.broadcastReceiver);
    }

    public void onBack(View view) {
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        numActivities++;
    }

    @Override
    protected void onStop() {
        super.onStop();
        numActivities--;
    }
}
