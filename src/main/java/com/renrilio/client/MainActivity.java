/*
 * Hosts one FrameLayout that the bound GameService fills with its web content, and turns
 * fullscreen requests, back input and permission results into calls on that service. onCreate
 * starts and binds the service. The connection callback attaches the web content and calls
 * foreground if the activity is already resumed, since binding can finish after onResume. The
 * fullscreen flag is read by the insets listener, so every toggle re-requests insets to recompute
 * the padding. Every use of service is null-checked because it is only set once binding completes
 * and is cleared on disconnect.
 */
package com.renrilio.client;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

/**
 * 承载 GameService 提供的 WebView 的 Activity，负责系统栏、全屏、返回键和权限请求。
 */
public final class MainActivity extends Activity {
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected.
     */
    private GameService service;
    private final ServiceConnection binding = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((GameService.LocalBinder) binder).service();
            service.attachWeb(MainActivity.this, content);
            // Covers the case where onResume ran before binding finished; otherwise onResume
            // itself issues foreground.
            if (resumed) service.foreground();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };
    private FrameLayout content;
    /**
     * resumed is true between onResume and onStop; fullscreen is read by the insets listener and
     * compared in fullscreen() to detect transitions.
     */
    private boolean resumed, fullscreen;
    /**
     * Captured when fullscreen is entered and restored when it is left.
     */
    private int previousBarsBehavior, previousOrientation;
    private OnBackInvokedCallback fullscreenBack;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // 输入法弹出时调整窗口尺寸，由网页自己滚动到输入位置。
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        content = new FrameLayout(this);
        setContentView(content);
        // 用系统栏和刘海的 insets 作为内边距，避免页面被遮住；全屏时不避让系统栏。
        content.setOnApplyWindowInsetsListener((View v, WindowInsets insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // 全屏隐藏系统栏，只保留刘海占用的区域；退出后恢复完整系统栏避让。
                int type = (fullscreen ? 0 : WindowInsets.Type.systemBars()) | WindowInsets.Type.displayCutout();
                Insets area = insets.getInsets(type);
                v.setPadding(area.left, area.top, area.right, area.bottom);
                return insets;
            }
            // Older releases use the legacy system-window insets, and fullscreen simply clears the
            // padding.
            if (fullscreen) {
                v.setPadding(0, 0, 0, 0);
                return insets;
            }
            v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        Intent intent = new Intent(this, GameService.class);
        // Starting the service as well as binding it keeps it running apart from this binding, so
        // unbinding in onDestroy does not by itself end it.
        startService(intent);
        bindService(intent, binding, Context.BIND_AUTO_CREATE);
        // 新系统上申请本地网络权限。
        if (Build.VERSION.SDK_INT >= 37) {
            // The result of request code 1 is not acted on, because onRequestPermissionsResult
            // only handles code 2.
            requestPermissions(new String[]{"android.permission.ACCESS_LOCAL_NETWORK"}, 1);
        }
        // 系统返回手势交给服务处理。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Kept in a field so fullscreen() can unregister this same callback and register it
            // again at another priority.
            fullscreenBack = () -> {
                if (service != null) service.back();
            };
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, fullscreenBack);
        }
    }

    void fullscreen(boolean enabled) {
        fullscreen(enabled, false);
    }

    /** 切换全屏；lock 为 true 时进入全屏的同时锁定为横屏。 */
    void fullscreen(boolean enabled, boolean lock) {
        // True only on the change from windowed to fullscreen; a repeated enable leaves it false.
        boolean entering = enabled && !fullscreen;
        if (entering) {
            // The orientation and the bars behavior are saved only on the transition into
            // fullscreen, so a repeated enable call cannot overwrite them.
            previousOrientation = getRequestedOrientation();
            // The landscape lock is applied only on entry, never on a repeated enable.
            if (lock) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        // Only the change from fullscreen to windowed restores the orientation; disabling while
        // already windowed leaves it alone.
        if (!enabled && fullscreen) setRequestedOrientation(previousOrientation);
        fullscreen = enabled;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(fullscreenBack);
            // Overlay priority in fullscreen places this callback ahead of default-priority ones,
            // so back gestures still reach the service.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(enabled
                    ? OnBackInvokedDispatcher.PRIORITY_OVERLAY : OnBackInvokedDispatcher.PRIORITY_DEFAULT, fullscreenBack);
        }
        // 进入全屏时收起输入法。
        if (enabled) getSystemService(InputMethodManager.class).hideSoftInputFromWindow(content.getWindowToken(), 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                if (enabled) {
                    // Saved only on entry, because a repeated enable would otherwise record the
                    // swipe behavior set just below.
                    if (entering) previousBarsBehavior = controller.getSystemBarsBehavior();
                    controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                    // The input method is hidden together with the bars.
                    controller.hide(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
                } else {
                    // Restores the behavior captured on entry.
                    controller.setSystemBarsBehavior(previousBarsBehavior);
                    controller.show(WindowInsets.Type.systemBars());
                }
            }
        } else {
            // Legacy flags; 0 clears all of them when leaving fullscreen.
            getWindow().getDecorView().setSystemUiVisibility(enabled
                    ? View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : 0);
        }
        // 重新分发 insets，立即按新状态更新内边距。
        content.requestApplyInsets();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (service != null) {
            // Mirrors the connection callback, so foreground is sent by whichever of binding or
            // resume happens last.
            service.foreground();
            // 已允许安装未知来源应用时，继续待处理的安装。
            if (service.updater.installPending && getPackageManager().canRequestPackageInstalls()) service.install();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // 配置变化后按新的窗口 insets 重新计算内边距。
        content.requestApplyInsets();
    }

    /** 非配置变更导致的停止时通知服务转入后台。 */
    @Override
    protected void onStop() {
        // Cleared first, so a binding that completes while stopped does not call foreground.
        resumed = false;
        if (service != null && !isChangingConfigurations()) service.background();
        super.onStop();
    }

    /** 全屏时拦截返回键并交给服务处理。 */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The down event is consumed too, so the default back handling never runs while
        // fullscreen.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && service != null && service.isFullscreen()) {
            // 只在按键抬起时返回一次。
            if (event.getAction() == KeyEvent.ACTION_UP) service.back();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /** 申请麦克风权限；结果经服务通知网页。 */
    public void requestMicrophone() {
        // Request code 2 is the one onRequestPermissionsResult forwards to the service.
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 2);
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // An empty results array, as when the request is interrupted, counts as denied.
        if (request == 2 && service != null) service.microphonePermission(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void onBackPressed() {
        // Without a bound service the default back behavior runs.
        if (service != null) service.back();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (service != null) service.detachWeb(this);
        // Unbinds regardless of service, matching the bindService call in onCreate.
        unbindService(binding);
        super.onDestroy();
    }
}
