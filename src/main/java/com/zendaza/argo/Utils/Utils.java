package com.zendaza.argo.Utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.facebook.login.LoginManager;
import com.google.gson.Gson;
import com.zendaza.argo.Activity.SplashActivity;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Dialog.CustomConfirmDialog;
import com.zendaza.argo.R;

import org.json.JSONObject;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.VideoCapturer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the screens. The preference helpers need initSharedPref first
 * (BaseActivity.onCreate).
 */
public class Utils {

    private static final String TAG = "Utils";
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static final int THUMBNAIL_SIZE = 200;

    private static SharedPreferences sPref;

    public interface ActionCallback<T> {
        void onSuccess(T result);
        void onFailure(Error error);
    }

    public interface ImageResizeListener {
        void onComplete(InputStream jpeg);
        void onFail();
    }

    // ---- shared preferences

    public static void initSharedPref(Context context) {
        sPref = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getSharedPrefString(String key) {
        return sPref.getString(key, null);
    }

    public static String getSharedPrefString(String key, String def) {
        return sPref.getString(key, def);
    }

    /** A null value removes the key. */
    public static void putSharedPrefString(String key, String value) {
        sPref.edit().putString(key, value).apply();
    }

    /** -1 when the key is absent. */
    public static int getSharedPrefInt(String key) {
        return sPref.getInt(key, -1);
    }

    public static int getSharedPrefInt(String key, int def) {
        return sPref.getInt(key, def);
    }

    public static void putSharedPrefInt(String key, int value) {
        sPref.edit().putInt(key, value).apply();
    }

    public static boolean getSharedPrefBoolean(String key) {
        return sPref.getBoolean(key, false);
    }

    public static boolean getSharedPrefBoolean(String key, boolean def) {
        return sPref.getBoolean(key, def);
    }

    public static void putSharedPrefBoolean(String key, boolean value) {
        sPref.edit().putBoolean(key, value).apply();
    }

    public static boolean containSharedPrefKey(String key) {
        return sPref.contains(key);
    }

    public static void deletePrefData() {
        sPref.edit().clear().apply();
    }

    // ---- UI

    public static void showSimpleToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showSimpleToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showSimpleToast(Context context, int resId, int duration) {
        Toast.makeText(context, resId, duration).show();
    }

    /** Shows "not enough gems" with the message; confirming is meant to open the shop. */
    public static CustomConfirmDialog createPurchaseDialog(Context context, String message) {
        String gem = context.getString(R.string.LN_GEM);
        CustomConfirmDialog dialog = new CustomConfirmDialog(context);
        dialog.setTitleText(context.getString(R.string.LN_CASH_NEED_OTHER, gem));
        dialog.setContentText(message);
        dialog.setConfirmText(context.getString(R.string.LN_CASH_PURCHASE_OTHER, gem));
        dialog.show();
        return dialog;
    }

    /** Asks whether to go on with a paid action. */
    public static void createContinueAlert(Context context, String message,
                                           DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel) {
        new AlertDialog.Builder(context)
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton(R.string.LN_CONFIRM, ok)
                .setNegativeButton(R.string.LN_CANCEL, cancel)
                .show();
    }

    /** "Not enough gems": ok is meant to open the purchase dialog. */
    public static void createPurchaseAlert(Context context, DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel) {
        String gem = context.getString(R.string.LN_GEM);
        new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.LN_CASH_NEED_OTHER, gem))
                .setPositiveButton(context.getString(R.string.LN_CASH_PURCHASE_OTHER, gem), ok)
                .setNegativeButton(R.string.LN_CANCEL, cancel)
                .show();
    }

    /** Resources in another language, for texts sent to a user of that language. */
    public static Resources getLocalizedResources(Context context, Locale locale) {
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config).getResources();
    }

    public static int getDp(int dp, float density) {
        return (int) (dp * density + 0.5f);
    }

    /** Launcher badge count, for launchers that take the badge broadcast. */
    public static void updateIconBadge(Context context, int count) {
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", SplashActivity.class.getName());
        context.sendBroadcast(intent);
    }

    // ---- app, session, device

    /** Starts the app again from the splash screen in a new task. */
    public static void RestartApp(Activity activity) {
        Intent intent = new Intent(activity, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /** A logged-out user is not logged in automatically at the next start. */
    public static void setLogOut(boolean loggedOut) {
        putSharedPrefBoolean("AutoLogin", !loggedOut);
    }

    public static void facebookLogout(Context context) {
        LoginManager.getInstance().logOut();
    }

    public static boolean checkNetworkState(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static boolean isConnected(Context context, int type) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(type);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isMobileConnected(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_MOBILE);
    }

    /** Apps cannot read the IMEI since Android 10; the app's device id stands in for it. */
    @SuppressLint("HardwareIds")
    public static String getDeviceImei(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** Whether the stored gem balance covers needTokens. */
    public static boolean checkToken(Context context, int needTokens) {
        return getSharedPrefInt(context.getString(R.string.pref_remain_token)) >= needTokens;
    }

    // ---- JSON

    public static <T> T parseJsonData(String json, Class<T> cls) {
        return new Gson().fromJson(json, cls);
    }

    public static <T> T parseJsonData(String json, Type type) {
        return new Gson().fromJson(json, type);
    }

    public static <T> T parseJsonData(JSONObject json, Class<T> cls) {
        return new Gson().fromJson(json.toString(), cls);
    }

    // ---- strings, numbers, time

    public static String numberToDecimalFormat(int n) {
        return new DecimalFormat("#,###").format(n);
    }

    public static String stringJoin(String separator, List<String> list) {
        return TextUtils.join(separator, list);
    }

    /** The text with each prohibited word (comma-separated list, any case) masked with '*'. */
    public static String parseProhibitedWords(String text) {
        for (String word : ArgoConstants.PROHIBITED_WORDS_LIST.split(",")) {
            word = word.trim();
            if (!word.isEmpty())
                text = text.replaceAll("(?i)" + Pattern.quote(word), word.replaceAll(".", "*"));
        }
        return text;
    }

    private static SimpleDateFormat gmtFormat(String pattern) {
        SimpleDateFormat df = new SimpleDateFormat(pattern);
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        return df;
    }

    /** Seconds from `from` to `to`, both read as GMT; 0 when either does not parse. */
    public static long calcDiffSecGMT(String pattern, String from, String to) {
        try {
            SimpleDateFormat df = gmtFormat(pattern);
            return (df.parse(to).getTime() - df.parse(from).getTime()) / 1000;
        } catch (ParseException e) {
            return 0;
        }
    }

    /** Calendar days from `from` to `to` (0 = same day), both read as GMT. */
    public static long calcDiffDayGMT(String pattern, String from, String to) {
        try {
            SimpleDateFormat df = gmtFormat(pattern);
            return df.parse(to).getTime() / DAY_MS - df.parse(from).getTime() / DAY_MS;
        } catch (ParseException e) {
            return 0;
        }
    }

    /** Whole days from `date` (local time) to now. */
    public static long calcDiffDay(String pattern, String date) {
        try {
            return (System.currentTimeMillis() - new SimpleDateFormat(pattern).parse(date).getTime()) / DAY_MS;
        } catch (ParseException e) {
            return 0;
        }
    }

    /** Whether two "yyyy-MM-dd HH:mm:ss" times fall in different minutes. */
    public static boolean isDiffMin(String time1, String time2) {
        return !time1.substring(0, 16).equals(time2.substring(0, 16));
    }

    /** low..high, both included. */
    public static int getRandomNumber(int low, int high) {
        return low + new Random().nextInt(high - low + 1);
    }

    /** Face-analysis gender ("Male"/"Female") as the app's gender code. */
    public static String generateGenderCode(String awsGender) {
        if ("Male".equals(awsGender))
            return ArgoConstants.GENDER_MALE;
        if ("Female".equals(awsGender))
            return ArgoConstants.GENDER_FEMALE;
        return ArgoConstants.GENDER_UNKNOWN;
    }

    public static int generateBirthYear(int age) {
        return Calendar.getInstance().get(Calendar.YEAR) - age;
    }

    // ---- files

    public static void createDirectoryAndSaveFile(byte[] data, String dir, String fileName) {
        try {
            createDirectoryAndSaveFile(new ByteArrayInputStream(data), dir, fileName);
        } catch (IOException e) {
            CustomLog.e(TAG, "createDirectoryAndSaveFile : " + e);
        }
    }

    public static void createDirectoryAndSaveFile(InputStream in, String dir, String fileName) throws IOException {
        new File(dir).mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, fileName))) {
            copy(in, out);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
    }

    public static void deleteRecursive(File fileOrDir) {
        File[] children = fileOrDir.listFiles();
        if (children != null) {
            for (File child : children)
                deleteRecursive(child);
        }
        fileOrDir.delete();
    }

    /** null when reading fails. */
    public static byte[] inputStreamToByteArray(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toByteArray();
        } catch (IOException e) {
            CustomLog.e(TAG, "inputStreamToByteArray : " + e);
            return null;
        }
    }

    // ---- images

    /** null when the bytes are no image. */
    public static Bitmap createThumbnail(byte[] image) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        return bitmap == null ? null : ThumbnailUtils.extractThumbnail(bitmap, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
    }

    public static Bitmap byteArrayToBitmap(byte[] data, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static byte[] bitmapToByteArray(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    /** {width, height} of the image file, without decoding it. */
    public static int[] getBitmapSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    /** The EXIF rotation of a JPEG file in degrees. */
    public static int getExifOrientation(String path) {
        try {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90: return 90;
                case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case ExifInterface.ORIENTATION_ROTATE_270: return 270;
                default: return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    public static void saveImage(String path, Bitmap bitmap, Bitmap.CompressFormat format) {
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(format, 100, out);
        } catch (IOException e) {
            CustomLog.e(TAG, "saveImage : " + e);
        }
    }

    /** Blurred copy for a dialog background. */
    public static Bitmap getBlurBitmap(Context context, Bitmap bitmap) {
        return fastblur(bitmap, 0.5f, 20);
    }

    /** Blurred copy, first scaled by `scale`; a box blur of `radius` pixels across and down. */
    public static Bitmap fastblur(Bitmap sentBitmap, float scale, int radius) {
        int w = Math.max(1, Math.round(sentBitmap.getWidth() * scale));
        int h = Math.max(1, Math.round(sentBitmap.getHeight() * scale));
        Bitmap bitmap = Bitmap.createScaledBitmap(sentBitmap, w, h, false).copy(Bitmap.Config.ARGB_8888, true);
        int[] pix = new int[w * h];
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);
        boxBlur(pix, w, h, radius, 1, w);
        boxBlur(pix, h, w, radius, w, 1);
        bitmap.setPixels(pix, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /** One pass over `lines` lines of `len` pixels; `step` walks a line, `lineStep` goes to the next. */
    private static void boxBlur(int[] pix, int len, int lines, int radius, int step, int lineStep) {
        int[] line = new int[len];
        int div = 2 * radius + 1;
        for (int l = 0; l < lines; l++) {
            int base = l * lineStep;
            for (int i = 0; i < len; i++)
                line[i] = pix[base + i * step];
            int[] sum = new int[4];
            for (int k = -radius; k <= radius; k++)
                addPixel(sum, line[Math.min(len - 1, Math.max(0, k))], 1);
            for (int i = 0; i < len; i++) {
                pix[base + i * step] = (sum[0] / div) << 24 | (sum[1] / div) << 16 | (sum[2] / div) << 8 | sum[3] / div;
                addPixel(sum, line[Math.max(0, i - radius)], -1);
                addPixel(sum, line[Math.min(len - 1, i + radius + 1)], 1);
            }
        }
    }

    private static void addPixel(int[] sum, int p, int sign) {
        sum[0] += sign * (p >>> 24);
        sum[1] += sign * (p >> 16 & 0xff);
        sum[2] += sign * (p >> 8 & 0xff);
        sum[3] += sign * (p & 0xff);
    }

    /** JPEG of the image scaled to width x height; onFail when the bytes are no image. */
    public static void resizeImageWithSize(byte[] data, int width, int height, ImageResizeListener listener) {
        Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            listener.onFail();
            return;
        }
        listener.onComplete(new ByteArrayInputStream(bitmapToByteArray(Bitmap.createScaledBitmap(bitmap, width, height, true))));
    }

    // ---- camera (ArgoConstants.CURRENT_CAMERA_FACING holds a Camera.CameraInfo facing)

    private static boolean isFrontWanted() {
        return ArgoConstants.CURRENT_CAMERA_FACING == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /** A capturer for the current facing, or null when no camera has it. */
    public static VideoCapturer createCameraCapturer(CameraEnumerator enumerator, CameraVideoCapturer.CameraEventsHandler handler) {
        for (String name : enumerator.getDeviceNames()) {
            if (enumerator.isFrontFacing(name) == isFrontWanted())
                return enumerator.createCapturer(name, handler);
        }
        return null;
    }

    /** Switches to the other camera; the new facing is recorded before the handler hears of it. */
    public static void switchCameraDirection(VideoCapturer capturer, CameraVideoCapturer.CameraSwitchHandler handler) {
        ((CameraVideoCapturer) capturer).switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
            @Override
            public void onCameraSwitchDone(boolean isFrontCamera) {
                ArgoConstants.CURRENT_CAMERA_FACING = isFrontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
                handler.onCameraSwitchDone(isFrontCamera);
            }

            @Override
            public void onCameraSwitchError(String error) {
                handler.onCameraSwitchError(error);
            }
        });
    }

    /** The Camera id for the current facing (device names are listed in id order); 0 when none has it. */
    public static int getCameraDeviceID(Camera1Enumerator enumerator) {
        String[] names = enumerator.getDeviceNames();
        for (int i = 0; i < names.length; i++) {
            if (enumerator.isFrontFacing(names[i]) == isFrontWanted())
                return i;
        }
        return 0;
    }

    /** Sets the supported preview size closest to width x height. */
    public static void setCameraParams(Camera camera, int width, int height) {
        Camera.Parameters params = camera.getParameters();
        Camera.Size best = null;
        for (Camera.Size size : params.getSupportedPreviewSizes()) {
            if (best == null || Math.abs(size.width - width) + Math.abs(size.height - height)
                    < Math.abs(best.width - width) + Math.abs(best.height - height))
                best = size;
        }
        if (best != null)
            params.setPreviewSize(best.width, best.height);
        camera.setParameters(params);
    }
}
