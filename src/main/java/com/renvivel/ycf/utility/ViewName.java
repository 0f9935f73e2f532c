/*
 * Fixed set of constants with no fields or behaviour; ordinals follow declaration order, so
 * inserting or reordering constants changes the ordinals of those after them.
 */
package com.renvivel.ycf.utility;

public enum ViewName
{
	launcher,
	libraryView,
	editView,
	collageView,
	sceneView,
	cropView,
	cameraView,
	videoView,
	videoPlayView,
	autoBeautifierView,
	cutoutCropView,
	noticePage,
	extrasPage,
	extraDownloadPage,
	extraDownloadPageCutout,
	extraDownloadCategoryPage,
	recommendationPage,
	facebookSharingPage,
	facebookFriendPickerPage,
	facebookPlacePickerPage,
	openingTutorial,
	settingPage,
	aboutPage,
	settingEyeBlinkPage,
	settingExpertPage,
	sponsorAdActivity,
	sponsorConsultActivity,
	webViewerExActivity,

	editCollageView,
	faceShaperView,
	skinSmootherView,
	enlargeEyeView,
	
	funCamActivity,
	funPlayActivity

}
