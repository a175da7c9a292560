/*
 * Handles WebView browser-side events. JavaScript alerts and confirms become native dialogs, and
 * console messages go to SentrySDK. File inputs open a chooser offering gallery images plus, when
 * a camera app exists, a new photo. onShowFileChooser keeps the page's callback, the camera file
 * path and the requesting WebView in fields. The host activity must pass its result to
 * onActivityResult, which answers the callback and clears it, and must call resumed so the
 * open-chooser state ends.
 */
package de.welsatra.leitstellenspiel.v2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import de.welsatra.leitstellenspiel.v2.SDKs.SentrySDK;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class MCWebChromeClient extends android.webkit.WebChromeClient {
    private static final String TAG = "MCWebChromeClient";
    /**
     * Weak so this client does not keep the activity alive after it is destroyed; every user
     * checks get() for null.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Both request codes are 1, so each branch of onActivityResult accepts the same code.
     */
    private final static int FILECHOOSER_RESULTCODE = 1;
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Absolute path of the temp file the camera writes to; set in onShowFileChooser and read back
     * in onActivityResult.
     */
    private String mCameraPhotoPath;

    private boolean debugWebViewConsole = false;
    private Uri mCapturedImageURI = null;
    private final static int INPUT_FILE_REQUEST_CODE = 1;
    /**
     * The WebView that opened the chooser, non-null while the chooser is open.
     */
    private WebView originWebView = null;

    public MCWebChromeClient(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    /**
     * Clears the open-chooser state only for the WebView that opened it; a resume of another
     * WebView returns false and leaves the state in place.
     */
    public boolean resumed(WebView webView) {
        if (this.originWebView == webView) {
            this.originWebView = null;
            return true;
        }
        return false;
    }

    public boolean isFileDialogOpen() {
        return this.originWebView != null;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Returning false tells the caller the result is not for this client.
            if (requestCode != INPUT_FILE_REQUEST_CODE || mFilePathCallback == null) {
                return false;
            }

            // Stays null for a cancelled or failed pick, which the page receives as no file.
            Uri[] results = null;

            // Check that the response is a good one
            if (resultCode == Activity.RESULT_OK) {
                String dataString;
                // A null intent, or one without a data string, means the camera app wrote to
                // mCameraPhotoPath; a data string is the URI of the picked content.
                if (intent == null) {
                    // If there is not data, then we may have taken a photo
                    if (mCameraPhotoPath != null) {
                        results = new Uri[]{Uri.fromFile(new File(mCameraPhotoPath))};
                    }
                } else {
                    dataString = intent.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    } else {
                        if (mCameraPhotoPath != null) {
                            try {
                                File file = new File(mCameraPhotoPath);
                                // Photos of 1,000,000 bytes or more are scaled down by
                                // resizeImage, and the new file is handed to the page instead.
                                if (file.length() >= 1000000) {
                                    System.err.println("resizeing image");
                                    file = resizeImage(file);
                                    System.err.println("resizeing image size " + file.length());
                                    results = new Uri[]{Uri.fromFile(file)};
                                } else {
                                    results = new Uri[]{Uri.fromFile(file)};
                                }
                            } catch (IOException e) {
                                // On an I/O error results stays null, and the error text is shown
                                // as a toast.
                                Activity activity = activityRef.get();
                                if (activity != null) {
                                    Toast.makeText(activity.getApplicationContext(),
                                            "activity :" + e,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
            }

            // The callback is answered and then cleared, so a later chooser starts fresh and stray
            // results make this method return false.
            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            // Path for older SDK levels using the single-URI callback; a null intent falls back to
            // mCapturedImageURI.
            if (requestCode == FILECHOOSER_RESULTCODE) {
                if (null == mUploadMessage) {
                    return false;
                }

                Uri result;

                if (requestCode != FILECHOOSER_RESULTCODE || mUploadMessage == null) {
                    return false;
                }
                result = null;
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        result = intent == null ? mCapturedImageURI : intent.getData();
                    } catch (Exception e) {
                        Activity activity = activityRef.get();
                        if (activity != null) {
                            Toast.makeText(activity.getApplicationContext(),
                                    "activity :" + e,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
                return true;
            }
            return false;
        }

        return true;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Console output is logged only with the debug flag, but every message goes to
        // SentrySDK.captureJSError.
        if (this.debugWebViewConsole) {
            Log.d("WebViewConsole", consoleMessage.message());
        }

        SentrySDK.captureJSError(consoleMessage);

        return super.onConsoleMessage(consoleMessage);
    }

    @Override
    public boolean onJsAlert(WebView webView, String url, String message, final JsResult result) {
        // The dialog cannot be dismissed without OK, so the script blocked in alert() resumes only
        // through result.confirm(); returning true tells WebView not to show its own dialog.
        if (webView.getContext() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(webView.getContext())
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            });
            builder.setCancelable(false);
            builder.create().show();
        }
        return true;
    }

    /**
     * Substring match on the current URL, so any URL containing the login or sign-in route counts;
     * a null URL counts as neither.
     */
    boolean loginPageIsShown(WebView view) {
        if (view.getUrl() == null) {
            return false;
        }

        return view.getUrl().contains(WebViewHelper.URLRoutes.LoginPage.getRawValue()) || view.getUrl().contains(WebViewHelper.URLRoutes.SignInPage.getRawValue());
    }

    boolean editProfileIsShown(WebView view) {
        return view.getUrl().contains(WebViewHelper.URLRoutes.EditProfile.getRawValue());
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        if (view.getContext() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext())
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                    // Confirming on the edit-profile page also closes the lightbox
                                    // and reloads the main view, but only when the host activity
                                    // is Main.
                                    if (editProfileIsShown(view)) {
                                        Activity act = activityRef.get();
                                        if (act instanceof Main) {
                                            Main main = (Main) act;
                                            main.closeLightbox();
                                            main.reloadMain();
                                        }
                                    }
                                }
                            })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                // The Cancel button and cancelling the dialog both resolve the
                                // confirm as false, so the script is not left waiting.
                                public void onClick(DialogInterface dialog, int which) {
                                    result.cancel();
                                }
                            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            result.cancel();
                        }
                    });
            builder.create().show();
        }
        return true;
    }

    @Override
    public boolean onShowFileChooser(final WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // A chooser still pending gets null first, so its page callback is resolved before it is
        // replaced.
        if (mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(null);
        }

        Activity activity = activityRef.get();
        // Returning false without storing the callback reports the request as not handled.
        if (activity == null) {
            return false;
        }

        mFilePathCallback = filePathCallback;

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera option is offered only if some app handles ACTION_IMAGE_CAPTURE and the
        // output file could be created; otherwise only the gallery picker is shown.
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
                takePictureIntent.putExtra("Photo Path", mCameraPhotoPath);
            } catch (IOException ex) {
                // Error occurred while creating the File
                Log.e(TAG, "Unable to create Image File", ex);
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {

                // Stored before launch so onActivityResult can find the photo when the camera
                // returns no data.
                mCameraPhotoPath = photoFile.getAbsolutePath();

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile));
            } else {
                takePictureIntent = null;
            }
        }

        // The main chooser entry picks any openable image; the camera intent, if any, is added as
        // an extra choice.
        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("image/*");

        Intent[] intentArray;
        if (takePictureIntent != null) {
            intentArray = new Intent[]{takePictureIntent};
        } else {
            intentArray = new Intent[0];
        }

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

        // originWebView is set only after the chooser starts, marking the chooser as open until
        // resumed is called.
        activity.startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
        this.originWebView = webView;

        return true;
    }

    private File createImageFile() throws IOException {
        Activity activity = activityRef.get();
        if (activity == null) {
            throw new IOException("activty == null");
        }
        // Create an image file name
        File mediaStorageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        // Each call creates a new, uniquely named empty .jpg in the app's external pictures
        // directory; if that directory is unavailable and null is passed, createTempFile uses the
        // default temp directory.
        return File.createTempFile("Photo", ".jpg", mediaStorageDir);
    }

    /**
     * Scales images wider than maxSize to that width and writes them as JPEG to a new file;
     * returns null otherwise. The height keeps the aspect ratio, for example 4000x3000 gives
     * 300x225.
     */
    private File resizeImage(File f) throws IOException {

        final int maxSize = 300;
        Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath());

        int w = b.getWidth();
        int h = b.getHeight();

        if (w > maxSize) {

            // The long cast keeps h * 300 from overflowing int, and the division truncates, e.g.
            // 1000x333 gives 300x99.
            int height = (int) ((long) h * maxSize / w);

            // false skips filtering when scaling.
            Bitmap out = Bitmap.createScaledBitmap(b, maxSize, height, false);

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            int quality = 70;

            out.compress(Bitmap.CompressFormat.JPEG, quality, bytes);

            // The JPEG goes into a fresh temp file, and the original photo file is left unchanged.
            f = createImageFile();

            // try-with-resources closes the stream even if write throws.
            try (FileOutputStream fileOutput = new FileOutputStream(f)) {
                fileOutput.write(bytes.toByteArray());
            }

        } else {
            f = null;
        }

        return f;
    }
}
