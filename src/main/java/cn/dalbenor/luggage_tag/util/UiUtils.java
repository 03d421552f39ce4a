/*
 * Static helpers for screens: dialog widths derived from screen width, an asset font applied
 * across a view tree, toasts and message dialogs, and a permission dialog that opens app settings.
 * It also covers reverse geocoding of lost records, mapping ringtone names to resources, and
 * per-device crop photos. deleteCropPhoto and loadCropPhoto both build the path from
 * getCacheDirectory with "CropPhoto" plus MAC + ".jpg", so they always address the same file.
 */
package cn.dalbenor.luggage_tag.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.dalbenor.permission.ActivityLifecycleHelper;
import cn.dalbenor.luggage_tag.R;
import cn.dalbenor.luggage_tag.model.AppConstants;
import cn.dalbenor.luggage_tag.model.LostRecord;
import cn.dalbenor.luggage_tag.widget.MessageBoxDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UiUtils {

    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    public static int getDialogWidthWide(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        int width = outMetrics.widthPixels;
        // Integer arithmetic that multiplies before dividing: a 1080 px screen gives 1080*7/8 =
        // 945.
        return width * 7 / 8;
    }

    public static int getDialogWidthNarrow(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        int width = outMetrics.widthPixels;
        // 1080 px gives 11880/16 = 742.5, truncated to 742.
        return width * 11 / 16;
    }

    public static void applyCustomFont(Activity activity) {
        AssetManager am = activity.getAssets();
        // Loads the typeface from the assets root on every call; a missing asset makes
        // createFromAsset throw.
        Typeface font = Typeface.createFromAsset(am, "HelveticaNeueLTStd MdCn.otf");
        View v = activity.getWindow().getDecorView();
        List<View> views = collectChildViews(v);
        for (View vi : views) {
            // RadioButton and Button are both TextView subclasses, and every branch sets the same
            // typeface, so every TextView-derived view in the window gets the font.
            if (vi instanceof RadioButton) {
                RadioButton button = (RadioButton) vi;
                button.setTypeface(font);
            } else if (vi instanceof Button) {
                Button button = (Button) vi;
                button.setTypeface(font);
            } else if (vi instanceof TextView) {
                TextView tv = (TextView) vi;
                tv.setTypeface(font);
            }
        }
    }

    /**
     * Depth-first, parent before its children; the starting view itself is left out, and a view
     * that is not a ViewGroup yields an empty list.
     */
    private static List<View> collectChildViews(View v) {
        List<View> views = new ArrayList<View>();
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int c = 0; c < vg.getChildCount(); c++) {
                View vi = vg.getChildAt(c);
                views.add(vi);
                List<View> childViews = collectChildViews(vi);
                views.addAll(childViews);
            }
        }
        return views;
    }

    public static void showToast(Context context, CharSequence text) {
        Toast toast = Toast.makeText(context, null, Toast.LENGTH_SHORT);
        toast.setText(text);
        toast.show();
    }

    public static String getCacheDirectory(Context cxt, String suffix) {
        String cacheDirPath;
        // Uses the app's external files directory under suffix when media is mounted or storage is
        // not removable. Otherwise it uses the internal files directory, where suffix is ignored,
        // so "CropPhoto" files then sit directly in the files directory.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            cacheDirPath = cxt.getExternalFilesDir(suffix).getAbsolutePath();
        } else {
            cacheDirPath = cxt.getFilesDir().getAbsolutePath();
        }
        File cacheDir = new File(cacheDirPath);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return cacheDirPath;
    }

    /**
     * Holds the current permission dialog, so a new request dismisses the previous one instead of
     * stacking dialogs.
     */
    static MessageBoxDialog permissionDialog;

    public static void showMessageDialog(Context context, String title, String message, int drawableRes) {
        MessageBoxDialog dialog;
        dialog = new MessageBoxDialog(context, R.style.my_dialog);
        dialog.setMessage(title, message);
        dialog.setIcon(drawableRes);
        dialog.setWidth(getDialogWidthNarrow(context));
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    public static void showPermissionDialog(Context context, String[] permissions, String message) {
        List<String> list = new ArrayList<>();
        // Maps permissions to group labels and adds each label only once: FINE and COARSE location
        // together give one "Location" line. Permissions not listed add nothing.
        for (String permission : permissions) {
            switch (permission) {
                case Manifest.permission.ACCESS_FINE_LOCATION:
                case Manifest.permission.ACCESS_COARSE_LOCATION: {
                    if (!list.contains("* Location permission")) {
                        list.add("* Location permission");
                    }
                    break;
                }
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                case Manifest.permission.READ_EXTERNAL_STORAGE: {
                    if (!list.contains("* Read-Write permission")) {
                        list.add("* Read-Write permission");
                    }
                    break;
                }
                case Manifest.permission.CAMERA: {
                    if (!list.contains("* Camera permission")) {
                        list.add("* Camera permission");
                    }
                    break;
                }
                case Manifest.permission.BLUETOOTH:
                case Manifest.permission.BLUETOOTH_ADMIN: {
                    if (!list.contains("* Bluetooth permission")) {
                        list.add("* Bluetooth permission");
                    }
                    break;
                }
                case Manifest.permission.READ_PHONE_STATE: {
                    if (!list.contains("* Read phone state permission")) {
                        list.add("* Read phone state permission");
                    }
                    break;
                }
            }
        }
        // Joins the labels with newlines, e.g. two labels give "A\nB"; an empty list gives "".
        String result = "";
        for (String r : list) {
            if (!result.equals("")) {
                r = result + "\n" + r;
            }
            result = r;
        }
        if (permissionDialog != null) {
            permissionDialog.dismiss();
        }
        permissionDialog = new MessageBoxDialog(context, new MessageBoxDialog.Callback() {
            @Override
            public void onOk() {
                // Captures the context argument, so the settings screen opens from the same
                // context that showed the dialog.
                ActivityLifecycleHelper.openAppSettings(context);
            }

            @Override
            public void onCancel() {
            }
        }, R.style.my_dialog);
        permissionDialog.setIcon(R.mipmap.warning_icon);
        // The body is the label list, a blank line, then the caller's message.
        permissionDialog.setMessage("No permissions", result + "\n\n" + message);
        permissionDialog.setWidth(UiUtils.getDialogWidthWide(context));
        permissionDialog.show();
    }

    /**
     * Uses Locale.US and the first address line, unlike AddressTask, which uses the device locale
     * and the second line. getFromLocation blocks, so a main-thread caller waits for it.
     */
    public static String getAddressFromLatLng(LostRecord r, Context context) {
        double latitude = r.lat;        // 緯度
        double longitude = r.lng;        // 経度
        String address1 = "";
        Geocoder coder = new Geocoder(context, Locale.US);
        List<Address> addresses;
        try {
            addresses = coder.getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                address1 = address.getAddressLine(0);
            }
        } catch (IOException e1) {
        }
        // An IOException, no match or a null line all end up as the fixed English message, so
        // callers never receive null or "".
        if (address1 == null || address1.isEmpty()) {
            address1 = "Failed to get location information !";
        }
        return address1;
    }

    /**
     * Renames only when the names differ, the old file exists and the new name is free, so an
     * existing file is never overwritten; the result of renameTo is ignored.
     */
    public static void renameFileIfExists(String dirpath, String oldName, String newName) {
        if (!oldName.equals(newName)) {//新旧名称不一致时
            File oldFile = new File(dirpath + "/" + oldName);
            File newFile = new File(dirpath + "/" + newName);
            if (oldFile.exists()) {//若oldFile存在
                if (newFile.exists()) {//若newFile存在
                    System.out.println("" + newName);
                } else {//若newFile不存在
                    oldFile.renameTo(newFile);//重命名
                }
            }
        } else {
            System.out.println("");
        }
    }

    public static void deleteCropPhoto(Context context, String MAC) {
        String path = getCacheDirectory(context, "CropPhoto");
        // 取得檔案名稱
        String fileName = MAC + ".jpg";

        // 完整路徑
        File file = new File(path + "/" + fileName);
        // The result of delete is ignored; a missing file just does nothing.
        file.delete();
    }

    /**
     * Unknown names fall back to ring01; a null name throws NullPointerException at the first
     * equals.
     */
    public static int getRingtoneRes(String name) {
        int id = R.raw.ring01;
        if (name.equals(AppConstants.RING01_NAME)) {
            id = R.raw.ring01;
        } else if (name.equals(AppConstants.RING02_NAME)) {
            id = R.raw.ring02;
        } else if (name.equals(AppConstants.RING03_NAME)) {
            id = R.raw.ring03;
        } else if (name.equals(AppConstants.RING04_NAME)) {
            id = R.raw.ring04;
        } else if (name.equals(AppConstants.RING_EXTRA_NAME)) {
            id = AppConstants.RING_EXTRA_RES;
        }
        return id;
    }

    public static Bitmap loadCropPhoto(Context context, String MAC) {
        String path = getCacheDirectory(context, "CropPhoto") + "/" + MAC + ".jpg";
        File file = new File(path);
        if (file.exists()) {
            Uri u = Uri.fromFile(file);
            Bitmap b = ImageUtil.loadBitmap(u, context);
            if (b != null) return b;
        }
        // Used when the file is missing or ImageUtil returns null, so callers always get some
        // bitmap to show.
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.empty_photo_icon);
    }
}
