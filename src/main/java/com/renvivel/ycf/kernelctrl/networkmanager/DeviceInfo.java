/*
 * Static helpers that gather device and app identifiers for network requests: model, manufacturer,
 * app version and build, screen size, locale, installation id and a push channel id. Several
 * accessors are aliases that forward to one another, for example getHwid to getDeviceId and getSr
 * to getSerialNumber. Build values come from string resources, with fallbacks when a resource
 * holds the literal "Unknown". getChannelId also has a side effect: it can raise a flag on
 * NetworkManager.
 */
package com.renvivel.ycf.kernelctrl.networkmanager;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.kernelctrl.PreferenceHelper;
import com.renvivel.ycf.push.PushListener;

public abstract class DeviceInfo {

  public static final String deviceModel = Build.MODEL;
  public static final String manufacturer = Build.MANUFACTURER;

  public static String getVersion(){
    return Globals.getAppVersion();
  }

  /**
   * When the resource is "Unknown", a fixed serial string is returned in its place.
   */
  public static String getSerialNumber(Context context){
    String serialNumber =  context.getString(R.string.SR_NUMBER);
    if ("Unknown".equals(serialNumber)) {
      serialNumber = "YCP201402-001";
    }
    return serialNumber;
  }

  /**
   * Prefers the BUILD_NUMBER resource and uses the app version only when that resource reads
   * "Unknown".
   */
  public static String getBuildNumber(Context context){
    final String version = Globals.getAppVersion();
    String buildNumber = context.getString(R.string.BUILD_NUMBER);
    if (!"Unknown".equals(buildNumber)) {
      return buildNumber;
    }
    return version;
  }

  public static String getSr(Context context){
    return getSerialNumber(context);
  }

  public static String getHwid(Context context){
    return getDeviceId(context);
  }

  public static String getPhoneId(Context context, NetworkManager nm){
    return getChannelId(context, nm);
  }

  public static String getAppVersion(Context context){
    return getVersion();
  }

  /**
   * Returns NetworkManager's time zone id.
   */
  public static String getNetworkName(){
    return NetworkManager.getTimeZoneId();
  }

  public static String getLocale(){
    return LocaleHelper.getCurrentLocale();
  }

  /**
   * Reports the default display size as width, "X", height, so a 1080 by 1920 screen gives
   * "1080X1920".
   */
  public static String getScreenResolution(Context c) {
    Point screenSize = new Point();
    WindowManager wm = (WindowManager)c.getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    display.getSize(screenSize);
    return screenSize.x + "X" + screenSize.y;
  }

  public static String getDeviceId(Context c){
    return PreferenceHelper.fetchInstallationId(c);
  }

  /**
   * With Globals.baiduPushEnabled set, the id first defaults to the prefixed installation id. It
   * becomes "Baidu_<userId>_<channelId>" only when both stored values are non-empty. Otherwise,
   * the push registration id is used, falling back to the installation id when that is null or
   * empty.
   */
  public static String getChannelId(Context context,NetworkManager nm){
    String channelId = "";
    if(Globals.baiduPushEnabled){
      channelId = "Baidu_" + PreferenceHelper.fetchInstallationId(context);

      String baiduChannelId = PreferenceHelper.getBaiduChannelId();
      String baiduUserId = PreferenceHelper.getBaiduUserId();

      if(!baiduChannelId.isEmpty() && !baiduUserId.isEmpty()){

        channelId = "Baidu_" + baiduUserId + "_" + baiduChannelId;
      }else{
        // Missing channel or user ids flag NetworkManager to refresh them, while this call still
        // returns the installation-id form.
        NetworkManager.needUpdateBaiduInfo.set(true);
      }
    } else {
      channelId = PushListener.getRegistrationId(context);
      if( TextUtils.isEmpty(channelId) ) {
        channelId = PreferenceHelper.fetchInstallationId(context);
      }
    }
    return channelId;
  }
}
