/*
 * Reads device and app details through the stored Context: display metrics, the app's version
 * name, the SDK level and a short app code chosen by package name.
 */
package com.elnomex.freshupdate;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class SysUtils {
    private Context context;

    public SysUtils(Context context) {
        this.context = context;
    }



    /**
     * Starts from the system resources' metrics. On API 17 and above it overwrites them with the
     * default display's real size, which includes system decorations.
     */
    public DisplayMetrics getDimensions() {
        DisplayMetrics dm = new DisplayMetrics();
        dm.setTo(Resources.getSystem().getDisplayMetrics());
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            display.getRealMetrics(dm);
            return dm;
        }
        return dm;
    }

    /**
     * Divides pixels by dots per inch; for example, 1080 / 480f gives 2.25.
     */
    public Float getDimensionInInch(int dimensionValue, Float dpi){
        return dimensionValue/dpi;
    }

    /**
     * Returns null if the package lookup throws.
     */
    public String getVersion(){
        String versionName = null;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        }
        catch (Exception e){

        }
        return versionName;

    }

    public int getOsInfo(){
        return android.os.Build.VERSION.SDK_INT;
    }


    /**
     * Returns "vendor" when the package name matches the literal, and the other code for every
     * other package.
     */
    public String getAppCode() {
        String code = null;
        try {
            if ("io.cordova.freshbid".equals(context.getPackageName())){
                code = "vendor";
            }
            else{
                code = "fth";
            }
        }
        catch (Exception e){

        }
        return code;
    }
}
