/*
 * Decides which share destinations to offer and sends media to them. The constructor fills an
 * ordered list of share action types from installed packages, the mime type and the current view.
 * queryShareTargets asks the package manager for activities that accept send intents, drops
 * excluded packages and moves preferred targets to the front. Static helpers build explicit send
 * intents, hand images, video links or webpages to the WeChat SDK with a thumbnail of
 * thumbnailSize pixels, open the Facebook sharing activity, and resolve the activity in a package
 * that handles a given action and mime type.
 */
package com.renvivel.ycf.kernelctrl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.FacebookSharingActivity;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.utility.BitmapUtils2;
import com.renvivel.ycf.utility.PackageUtils;
import com.renvivel.ycf.utility.ViewName;
import com.pf.common.utility.Log;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXVideoObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class ShareActionProvider {
	/**
	 * Read from app resources when the class loads, so the global application instance must
	 * already exist before this class is first touched.
	 */
	public static final String WECHAT_APP_ID = Globals.getInstance().getResources().getString(R.string.share_wechat_app_id);
	/**
	 * Edge length in pixels of the square thumbnails built for WeChat; it is static and mutable,
	 * so a change affects all later shares.
	 */
	public static int thumbnailSize = 150;

	/**
	 * Filled once by populateTargets in the order its checks run; getShareTypes hands out this
	 * same list.
	 */
	private List<ShareActionType> shareTypes= new ArrayList<ShareActionType>();
	private String[] packageNames;
	private String[] defaultPackageNames = {
				"com.facebook.katana",
				"com.torletro.youcammakeup",
				"com.torletro.youperfect",
				"com.torletro.youperfectbeta",
				"com.sina.weibo",
				"com.whatsapp",
				"com.instagram.android",
				"com.tencent.mm",
				"jp.naver.line.android",
				"com.torletro.U",
				"com.torletro.U_beta"
			};
	public enum ShareFilterType {
	    single,
	    multiple
	}

	/**
	 * Package and activity pair that indexOfPreferred compares, ignoring case, against resolved
	 * activities.
	 */
	private class ShareTarget {
		private String packageName;
		private String activityName;
	}
	public enum ShareActionType {
		Facebook, Collage, YouCamMakeup, Scene, U, WeChat, WechatMoments, Weibo, BeautyCircle, WhatsApp, Instagram, Line
	}
	
	/**
	 * Position in this list is the priority used by queryShareTargets, where index 0 ends up
	 * first; null or empty means no reordering.
	 */
	private List<ShareTarget> preferredTargets;

	private ShareFilterType filterType;
	
	private final Context context;

	/**
	 * filterType must be assigned before populateTargets runs, because the Weibo check reads it;
	 * populateTargets also leaves preferredTargets as an empty list rather than null.
	 */
	public ShareActionProvider(Context context, ShareFilterType type, String mimeType) {
		this.packageNames = defaultPackageNames;
		this.preferredTargets = null;
		this.context = context;
		filterType = type;
		populateTargets(mimeType);
	}
	
	/**
	 * Collage and Scene map to the same package, as do WeChat and WechatMoments, so a package name
	 * alone can't tell those types apart.
	 */
	public static String packageNameOf(ShareActionType type) {
		switch (type) {
			case Facebook: return "com.facebook.katana";
			case Collage: return "com.torletro.youperfect";
			case Scene: return "com.torletro.youperfect";
			case YouCamMakeup: return "com.torletro.youcammakeup";
			case U: return "com.torletro.U";
			case WeChat: return "com.tencent.mm";
			case WechatMoments: return "com.tencent.mm";
			case Weibo: return "com.sina.weibo";
			case BeautyCircle: return "com.renvivel.beautycircle";
			case WhatsApp: return "com.whatsapp";
			case Instagram: return "com.instagram.android";
			case Line: return "jp.naver.line.android";
		}
		return null;
	}

	/**
	 * Each check appends in turn, so this order is the display order. For video/mp4, BeautyCircle,
	 * WechatMoments and YouCamMakeup are left out. U is always added, and BeautyCircle is added
	 * for any other mime type without checking whether a package is installed.
	 */
	private void populateTargets(String mimeType) {
		if (!"video/mp4".equals(mimeType))		//Not support share video to BeautyCircle
			shareTypes.add(ShareActionType.BeautyCircle);
		if(PackageUtils.isPackageEnabled("com.facebook.katana"))
			shareTypes.add(ShareActionType.Facebook);
		if(PackageUtils.isPackageEnabled("com.whatsapp"))
			shareTypes.add(ShareActionType.WhatsApp);
		if(PackageUtils.isPackageEnabled("com.instagram.android"))
			shareTypes.add(ShareActionType.Instagram);
		if(PackageUtils.isPackageEnabled("com.tencent.mm")) {
			shareTypes.add(ShareActionType.WeChat);
			if (!"video/mp4".equals(mimeType))	//Not support share video to WechatMoments
				shareTypes.add(ShareActionType.WechatMoments);
		}
		if(PackageUtils.isPackageEnabled("jp.naver.line.android"))
			shareTypes.add(ShareActionType.Line);
		if(!"video/mp4".equals(mimeType)) {		//Not support share video to YouCamMakeup
			if (PackageUtils.isPackageEnabled("com.torletro.youcammakeup"))
				shareTypes.add(ShareActionType.YouCamMakeup);
		}
		shareTypes.add(ShareActionType.U);

		// Weibo is offered only for single-item sharing, when its package is enabled and the
		// current view is not the video player.
		Object fragment = StatusManager.getInstance().getCurrentView();
		if ( filterType == ShareFilterType.single &&
				PackageUtils.isPackageEnabled("com.sina.weibo") &&
				!ViewName.videoPlayView.equals(fragment))
		{
			shareTypes.add(ShareActionType.Weibo);
		}
		
		clearPreferredTargets();
	}

	public void clearPreferredTargets() {
		preferredTargets = new ArrayList<ShareTarget>();
	}

	/**
	 * Returns the position of the first preferred target whose package and activity names equal
	 * the resolved activity's, ignoring case. It returns -1 when none match or no preferred
	 * targets exist. For example, with targets [A, B] and an activity matching B, ret is
	 * incremented once past A and 1 is returned.
	 */
	public int indexOfPreferred(ResolveInfo info) {
		if (preferredTargets == null || preferredTargets.size() == 0)
			return -1;

		String packageName = info.activityInfo.packageName.toLowerCase(Locale.US);
		String activityName = info.activityInfo.name.toLowerCase(Locale.US);
		int ret = 0;
        boolean found = false;
        for (ShareTarget target : preferredTargets) {
        	String tPackageName = target.packageName.toLowerCase(Locale.US);
			String tActivityName = target.activityName.toLowerCase(Locale.US);
			if (tPackageName.equals(packageName) && tActivityName.equals(activityName)) {
				found = true;
				break;
			}
			++ret;
        }
		if (!found)
			ret = -1;

		return ret;
	}
	
	public void sendImageToTarget(ActivityInfo ainfo, ArrayList<Uri> files)
	{
		String packageName = ainfo.packageName;
		String className = ainfo.name;
		startSendIntent((Activity)context, packageName, className, "image/*", files);				
	}
	
	/**
	 * Builds an implicit ACTION_SEND intent, or ACTION_SEND_MULTIPLE for the multiple filter, of
	 * the given mime type and returns the matching default activities sorted by display label.
	 */
	public List<ResolveInfo> queryShareTargets(String mimeType, ShareFilterType filterType, String[] excludedPackages) {
		Log.d("ImageBufferWrapperHelper", "queryIntentActivities mimetype=" + mimeType + " filterType=" + filterType);
		Intent sendIntent = new Intent();
		sendIntent.setType(mimeType);
		if (filterType == ShareFilterType.multiple)
			sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
		else
			sendIntent.setAction(Intent.ACTION_SEND);
		
		List<ResolveInfo> resInfos = context.getApplicationContext().getPackageManager().queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY);
		Collections.sort(resInfos, new ResolveInfo.DisplayNameComparator(context.getApplicationContext().getPackageManager()));

		if (resInfos.isEmpty() == false) {
			// Filtering removes elements in place, so the result is copied into an ArrayList
			// first. excludedPackages is read only here and must be non-null when anything
			// matched; the comparison ignores case.
			resInfos = new ArrayList<ResolveInfo>(resInfos);
			Iterator i = resInfos.iterator();
			while (i.hasNext()) {
				ResolveInfo resolveInfo = ResolveInfo.class.cast(i.next());
				String packageName = resolveInfo.activityInfo.packageName.toLowerCase(Locale.US);
				boolean exclude = false;
				for (String excludedPackage : excludedPackages) {
					if (packageName.equals(excludedPackage.toLowerCase(Locale.US))) {
						exclude = true;
						break;
					}					
				}
				
				if (exclude) {
					i.remove();
				}
			}
		}

		if (preferredTargets == null || preferredTargets.size() <= 0)
			return resInfos;
		
		// Keyed by the preferred index as a string. If two activities match the same target, the
		// later one replaces the earlier, and the earlier keeps its sorted place.
		Map<String, ResolveInfo> preferredInfos = new HashMap<String, ResolveInfo>();
		for (ResolveInfo info : resInfos) {
			int index = indexOfPreferred(info);
			if (index == -1)
				continue;
			preferredInfos.put(String.valueOf(index), info);
		}
		// Walking from the last preferred index down to 0 and inserting each found activity at the
		// front leaves them in preference order. With preferred [X, Y] and both found, Y moves to
		// the front first, then X, giving [X, Y, then the rest].
		for (int i = preferredTargets.size() - 1; i >= 0; --i) {
			ResolveInfo info = preferredInfos.get(String.valueOf(i));
			if (info != null) {
				resInfos.remove(info);
				resInfos.add(0, info);
	    	}
		}
		
		return resInfos;
	}
	
	/**
	 * Targets the exact activity from ainfo. The YouTube app receives youtubeUri as its stream,
	 * while every other target receives videoFile.
	 */
	public void sendVideoToTarget(ActivityInfo ainfo, Uri videoFile, Uri youtubeUri) {
		String packageName = ainfo.packageName;
		String className = ainfo.name;

		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("video/mp4");
		sendIntent.setPackage(packageName);
		sendIntent.setClassName(packageName, className);

		if ("com.google.android.youtube".equalsIgnoreCase(packageName))
			sendIntent.putExtra(Intent.EXTRA_STREAM, youtubeUri);
		  else
			sendIntent.putExtra(Intent.EXTRA_STREAM, videoFile);
		// A substring test, so any package whose name contains this text, the beta one included,
		// also gets the ProductName extra.
		if (packageName.contains("com.torletro.U"))
			sendIntent.putExtra("ProductName", "YouCamFun");
		context.startActivity(sendIntent);
	}

	/**
	 * files must hold at least one Uri, because the single-file branch reads files.get(0). More
	 * than one file switches to ACTION_SEND_MULTIPLE with the whole list as the stream.
	 */
	public static void startSendIntent(final Activity activity, String packageName, String className, String mimeType, final ArrayList<Uri> files) {
		for (int i=0; i<files.size(); i++) {
			Log.d("ImageBufferWrapperHelper", "startSendToIntent: url=" + files.get(i).getPath());
		}
		// assemble intent
		Intent sendIntent = new Intent();
		sendIntent.setType(mimeType);
		sendIntent.setClassName(packageName, className);
		if (files.size() > 1) {
			sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
			sendIntent.putExtra(Intent.EXTRA_STREAM, files);
		}
		else {
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_STREAM, files.get(0));
		}				
		// Packages containing the U name get a ProductName extra; the Twitter app instead gets
		// text made of a line separator and the created-by string.
		if (packageName.contains("com.torletro.U"))
			sendIntent.putExtra("ProductName", "YouCamFun");
		else if(packageName.equalsIgnoreCase("com.twitter.android"))
			sendIntent.putExtra(Intent.EXTRA_TEXT, Globals.lineSeparator +
					activity.getResources().getString(R.string.share_created_by));
		
		activity.startActivity(sendIntent);
	}

	/**
	 * Prefix tests only; a null mimeType throws NullPointerException.
	 */
	public static boolean isImageMime(String mimeType) {
		return mimeType.startsWith("image/");
	}

	public static boolean isVideoMime(String mimeType) {
		return mimeType.startsWith("video/");
	}

	public static boolean shareImageToWeChat(final Activity activity, final Uri fileUri, boolean onlyWechatMoment) {
		String path = fileUri.getPath();
		WXImageObject imageObject = new WXImageObject();
		WXMediaMessage message = new WXMediaMessage(imageObject);

		// The thumbnail is decoded from the file at up to thumbnailSize on each side within the
		// given pixel budget, while the full image travels by path. If decoding returns null, the
		// message is sent without thumbData.
		Bitmap bitmap = BitmapUtils2.decodeScaledBitmap(path, thumbnailSize, thumbnailSize, 1280 * 720 * 3, false);
		imageObject.setImagePath(path);
		if (bitmap != null) {
			message.thumbData = BitmapUtils2.toByteArray(bitmap, true);
		}
		// scene 1 shares to moments, 0 to a chat
		return sendToWeChat(activity, message, onlyWechatMoment ? 1 : 0, "img" + System.currentTimeMillis());
	}
	
	/**
	 * Wraps the encoded file Uri as a query parameter of a fixed webpage URL; an encoding failure
	 * returns false before anything is sent. thumbnail must be non-null.
	 */
	public static boolean shareWebpageToWeChat(final Activity activity, final Uri fileUri, Bitmap thumbnail) {
		WXWebpageObject webpage = new WXWebpageObject();
		
		try {
			webpage.webpageUrl = "http://www.share.example/wechat/video/?app=ycf&videoUrl=" + URLEncoder.encode(fileUri.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return false;
		}
        WXMediaMessage msg = new WXMediaMessage(webpage);
        if (thumbnail.getWidth() == thumbnail.getHeight())	{
        	thumbnail = Bitmap.createScaledBitmap(thumbnail, thumbnailSize, thumbnailSize, true);
        }
        else {	// scale to cover the square, then crop its center
        	// The larger of the two ratios makes the shorter side reach thumbnailSize. A 300x200
        	// bitmap gives scale max(0.5, 0.75) = 0.75, is resized to 225x150, and is cropped from
        	// x = 37, y = 0 to 150x150. Math.max keeps each side at least thumbnailSize even if
        	// the float product truncates to one pixel less.
        	float scale = Math.max((float)thumbnailSize/thumbnail.getWidth(),(float)thumbnailSize/thumbnail.getHeight());
            int tempWidth = Math.max(thumbnailSize, (int)(thumbnail.getWidth()*scale));
            int tempHeight = Math.max(thumbnailSize, (int)(thumbnail.getHeight()*scale));
            Bitmap resized = Bitmap.createScaledBitmap(thumbnail, tempWidth, tempHeight, true);
            thumbnail = Bitmap.createBitmap(resized, Math.max((resized.getWidth()-thumbnailSize)/2, 0), Math.max((resized.getHeight()-thumbnailSize)/2, 0), thumbnailSize, thumbnailSize);
        }
        // The share-video icon is drawn at the top-left corner of the square thumbnail before it
        // is turned into bytes, and the message goes to scene 0, a chat.
        Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(),
        		R.drawable.ico_share_video);
		Canvas canvas = new Canvas(thumbnail);
		canvas.drawBitmap(bitmap, 0, 0, null);
		
        msg.thumbData = BitmapUtils2.toByteArray(thumbnail, true);
        msg.title = Globals.getInstance().getString(R.string.share_to_wechat_title);
        msg.description = Globals.getInstance().getString(R.string.share_to_wechat_description);
        return sendToWeChat(activity, msg, 0, "video" + System.currentTimeMillis());
    }

	/**
	 * Unlike the webpage variant, the thumbnail is stretched straight to a square without
	 * cropping, and the message goes to scene 1, moments.
	 */
	public static boolean shareVideoToWeChat(final Activity activity, final Uri fileUri, Bitmap thumbnail) {
		WXVideoObject video = new WXVideoObject();
		video.videoUrl = fileUri.toString();
        WXMediaMessage msg = new WXMediaMessage(video);
        Bitmap bitmap = Bitmap.createScaledBitmap(thumbnail, thumbnailSize, thumbnailSize, true);
        msg.thumbData = BitmapUtils2.toByteArray(bitmap, true);
        msg.title = Globals.getInstance().getString(R.string.share_via_youcamfun);
        return sendToWeChat(activity, msg, 1, "video" + System.currentTimeMillis());
    }
	
	/**
	 * Creates and registers the SDK API object on every call. The result of sendReq is not
	 * inspected, so true is returned once the request is handed over. Callers build transaction
	 * strings that carry the current time in milliseconds to tell requests apart.
	 */
	private static boolean sendToWeChat(final Activity activity, WXMediaMessage message, int scene, String transaction) {
		IWXAPI api = WXAPIFactory.createWXAPI(activity, WECHAT_APP_ID, true);
		api.registerApp(WECHAT_APP_ID);
		
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = transaction;
        req.message = message;
        req.scene = scene;
        api.sendReq(req);
		return true;
	}

	/**
	 * Null or empty arguments return without doing anything, and any exception from starting the
	 * activity is printed rather than thrown. The mimeType extra is passed only for video/mp4, so
	 * other types arrive without it.
	 */
	public static void shareToFacebook(Context context, Uri videoUri, String mimeType) {
		try {
			if (context == null || videoUri == null || mimeType == null || mimeType.isEmpty())
				return;

			Intent intent = new Intent(context, FacebookSharingActivity.class);

			if("video/mp4".equals(mimeType))
				intent.putExtra("mimeType", mimeType);

			intent.putExtra("contentUri", videoUri);
			context.startActivity(intent);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the internal array itself, which is the defaults array set by the constructor, not a
	 * copy.
	 */
	public String[] getPackageNames() {
		return packageNames;
	}
	
	public List<ShareActionType> getShareTypes() {
		return shareTypes;
	}

	/**
	 * Both lookups resolve inside the makeup package with a custom action; the edit lookup passes
	 * no mime type, while the post lookup filters by mimetype.
	 */
	public static ActivityInfo getEditActivityInfo() {
		return PackageUtils.resolveActivityInfo(Globals.getInstance().getPackageManager(), "com.torletro.youcammakeup",
				"com.torletro.action.EDIT", Intent.CATEGORY_DEFAULT, null);
	}

	public static ActivityInfo getBeautyCirclePostActivityInfo(String mimetype) {
		return PackageUtils.resolveActivityInfo(Globals.getInstance().getPackageManager(), "com.torletro.youcammakeup",
				"com.renvivel.action.BCPOST", Intent.CATEGORY_DEFAULT, mimetype);
	}

	public static ActivityInfo findShareActivityInfo(ShareActionType type, String mimetype) {
		String packageName = packageNameOf(type);
		if (packageName == null)
			return null;

		if (mimetype == null || mimetype.isEmpty())
			mimetype = "image/*";

		return PackageUtils.resolveActivityInfo(Globals.getInstance().getPackageManager(), packageName, Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT, mimetype);
	}
}
