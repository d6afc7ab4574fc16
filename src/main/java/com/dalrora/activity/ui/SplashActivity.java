/*
 * Decides which screen follows launch and starts IMService first. With network access and a stored
 * signature, user name and password each longer than four characters, it logs in through
 * mQavsdkControl. It opens MainActivity only when a bound device id is also stored. No network,
 * short credentials, a login error or no bound device all lead to toProduceActivity, which picks
 * its target from the firstinstall flag. Each resume also saves the screen size on the application
 * object and replaces the introduction image.
 */
package com.dalrora.activity.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import com.mul.Util;
import com.dalrora.R;
import com.dalrora.RmApplication;
import com.dalrora.activity.BaseActivity;
import com.dalrora.activity.action.ProductActivity;
import com.dalrora.data.AppConfig;
import com.dalrora.http.XUtil;
import com.dalrora.service.IMService;
import com.dalrora.util.ActivityCollector;
import com.dalrora.util.AppDialog;
import com.dalrora.util.MyLog;
import com.dalrora.util.MyToastView;
import com.tencent.TIMCallBack;

import java.io.File;

/**
 * Launch screen. It goes to MainActivity only after a successful login with a bound device;
 * otherwise it goes to ProductActivity, or to GuideActivity on the first run ("firstinstall" unset).
 */
public class SplashActivity extends BaseActivity {

    public static final String TAG = SplashActivity.class.getName();
    /**
     * Screen size in pixels, refreshed on every onResume and copied to the application object.
     */
    int WIDTH;
    int HEIGHT;
    AppDialog.DialogClick call;
    boolean firstinstall;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_splash);

        super.onCreate(savedInstanceState);
        startService(new Intent(this, IMService.class));

        // Read before checkOldLogin, because that method may call toProduceActivity straight away.
        firstinstall = RmApplication.getSettingBoolean("firstinstall",
                false);
        checkOldLogin();

    }

    public void checkOldLogin() {
        // All three strings must be non-null, because their lengths are read below.
        String password = app.getPassword();
        String username = app.getUserName();
        String sig = app.getUserSig();
         //没有网络
         if (!Util.isNetworkAvailable(this)) {
            MyToastView.getInstance().Toast(this, "无网络");
            toProduceActivity();
         } else {// 有网络情况
            Log.i("ysan", "有网络");
             // 有签名,有用户密码，登录----------------------------------------------
            if(sig.length()>4&& username.length() >4&&password.length()>4){
                Log.i("ysan", "有私钥，有账号密码");
                loginToAV(username, sig);
                // 否则重新登录----------------------------------------------
            } else {
                Log.i("ysan", "没有私钥，重新进入登录");
                toProduceActivity();
            }
        }
    }

    public void toProduceActivity() {
        Intent intent = new Intent(SplashActivity.this, firstinstall ? ProductActivity.class : GuideActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.back_in, R.anim.back_out);
        // finish removes the splash from the back stack, so Back on the next screen does not
        // return here.
        finish();
    }

    public void loginToAV(final String username, String sig) {
        mQavsdkControl.startContext(SplashActivity.this, username, sig,
                new TIMCallBack() {
                    @Override
                    public void onSuccess() {
                        String deviceId_2 = app.getDeviceId_2();
                        // A device id counts as bound only when it is non-null and longer than
                        // four characters.
                        if (deviceId_2 != null && deviceId_2.length() > 4&&deviceId_2!="null") {
                            // 已绑定过设备
                            toMainActivity();
                        } else {
                            // 未绑定过设备
                            toProduceActivity();
                        }
                    }

                    @Override
                    public void onError(int code, String desc) {
                        MyLog.i(TAG, "登录时间过长====转到登录界面继续登录" + "code = "
                                + code + "， desc = " + desc);
                        RmApplication.getInstance().removeUserData();
                        toProduceActivity();
                    }
                });
    }

    private void toMainActivity() {
        Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
        SplashActivity.this.startActivity(mainIntent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, so the stored width and height follow size changes while this
        // screen is shown.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        WIDTH = dm.widthPixels;
        HEIGHT = dm.heightPixels;
        app.setWidthPixels(WIDTH);
        app.setHeiPixels(HEIGHT);

        if (Util.isNetworkAvailable(this)) {
            try {
                String pic_down = "http://download.example:88/upload/introduce.png";
                String path = AppConfig.BASE_URL+"/reeman/introduce.png";
                File file = new File(path);
                // The old image is deleted first so the download writes a fresh copy into the same
                // /reeman folder that the settings purge clears. Failures are only printed, and
                // without network the existing file is left as it is.
                if (file.exists()) {
                    file.delete();
                }
                XUtil.download(pic_down, path);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityCollector.removeActivity(this);
    }
}
