/*
 * Requests location permissions at runtime and reports the outcome to a single stored listener.
 * Each check method collects the permissions not yet granted. If none are missing, or the activity
 * is null, it calls the listener at once with true. Otherwise it stores the listener and starts a
 * system request under one fixed request code. The host activity must forward its permission
 * results to onRequestPermissionsResult, which reports to the stored listener; a second request
 * issued before the first is answered replaces the earlier listener.
 */
package cn.alralio.uhfmagicrf.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {

    private PermissionUtil() {
    }

    private static PermissionUtil instance;
    /**
     * Both check methods use this code, so a result cannot be traced to a foreground or background
     * request, and results carrying any other code are ignored.
     */
    private static final int PERMISSION_REQ_ID = 39;
    /**
     * Assigned only when a request is actually issued and never cleared, so any later result with
     * this request code still reaches it.
     */
    private OnPermissionListener mPermissionListener;

    public static PermissionUtil getInstance() {
        if (instance == null) {
            synchronized (PermissionUtil.class) {
                if (instance == null) {
                    instance = new PermissionUtil();
                }
            }
        }
        return instance;
    }

    /**
     * 申请地理位置权限
     */
    public void checkLocationPermission(Activity context, OnPermissionListener listener) {
        // A null activity skips the request and falls through to the immediate granted callback
        // below.
        if (context != null) {
            List<String> permissions = new ArrayList<>();
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            if (permissions.size() > 0) {
                // Stored before requesting because the answer arrives later through
                // onRequestPermissionsResult, not from this call.
                mPermissionListener = listener;
                ActivityCompat.requestPermissions(context, permissions.toArray(new String[0]), PERMISSION_REQ_ID);
                return;
            }
        }
        if (listener != null) {
            listener.onCompleted(true, "");
        }
    }

    public void checkAlwaysLocationPermission(Activity context, OnPermissionListener listener) {
        // ACCESS_BACKGROUND_LOCATION 权限要求在Android 10（API 级别 29）或更高级别的设备上申请。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && context != null) {
            List<String> permissions = new ArrayList<>();
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            }
            if (permissions.size() > 0) {
                mPermissionListener = listener;
                ActivityCompat.requestPermissions(context, permissions.toArray(new String[0]), PERMISSION_REQ_ID);
                return;
            }
        }
        if (listener != null) {
            listener.onCompleted(true, "");
        }
    }

    /**
     * Before Android 10 there is no separate background location permission, so this returns true
     * there without checking.
     */
    public boolean grantedAlwaysLocation(Activity context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 动态申请权限回调处理
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // A null or empty result array produces no callback at all, leaving the listener waiting.
        if (requestCode == PERMISSION_REQ_ID && grantResults != null && grantResults.length > 0) {
            boolean status = true;
            // Stops at the first denied entry and reports only that permission's message; for
            // example, fine denied and coarse granted gives onCompleted(false, the location
            // message).
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    continue;
                }
                status = false;
                if (mPermissionListener != null) {
                    mPermissionListener.onCompleted(false, getPermissionMsg(permissions[i]));
                }
                break;
            }
            if (status && mPermissionListener != null) {
                mPermissionListener.onCompleted(true, "");
            }
        }
    }

    /**
     * Maps a denied permission to a user-facing message; background location and any permission
     * not listed here get an empty string.
     */
    private String getPermissionMsg(String permission) {
        if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return "存储卡写权限被禁止啦！";
        } else if (permission.equals(Manifest.permission.CAMERA)) {
            return "相机权限被禁止啦！";
        } else if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
            return "麦克风权限被禁止啦！";
        } else if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return "存储卡读权限被禁止啦！";
        } else if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
            return "定位权限被禁止啦！";
        } else if (permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return "定位权限被禁止啦！";
        } else if (permission.equals(Manifest.permission.BLUETOOTH)) {
            return "蓝牙权限被禁止啦！";
        }
        return "";
    }

    public interface OnPermissionListener {
        /**
         * 权限申请完成回调监听
         *
         * @param isGrant 是否授予
         * @param extra   扩展信息（如拒绝后的提示信息）
         */
        void onCompleted(boolean isGrant, String extra);
    }
}
