/*
 * Fragment that hosts a collage layout. onCreateView inflates the root view. Once the activity
 * exists, onActivityCreated creates the template parser and connects the layout to the activity's
 * thumbnail view, a border drawable and the face-rect map from the launching intent. It also
 * registers the fragment as the current page, and onResume registers it again. loadCollageTemplate
 * parses a template with that parser and hands it to the layout, so it needs onActivityCreated to
 * have run first. onDestroy releases the layout.
 */
package com.renvivel.ycf.widgetpool.collageBasicView;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Debug;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.common.base.Joiner;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.kernelctrl.collageComposer.CollageLayout;
import com.renvivel.ycf.kernelctrl.collageComposer.CollageTemplateParser;
import com.renvivel.ycf.kernelctrl.fragmentmonitor.ManagedFragment;
import com.renvivel.ycf.kernelctrl.fragmentmonitor.SessionListener;
import com.pf.common.utility.Log;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

public class CollageBasicView extends ManagedFragment
{
	private CollageTemplateParser templateParser;
	private View rootView;
	private CollageLayout collageLayout;



	public void reset()
	{
	}



	@Override
	public void attachTo(Fragment fragment)
	{
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		rootView = inflater.inflate(R.layout.collage_basic_view, container, false);
		return rootView;
	}



	@Override
	public void onActivityCreated(Bundle savedState)
	{
		super.onActivityCreated(savedState);
		// The parser is created only here, so loadCollageTemplate depends on this method having
		// run.
		templateParser = new CollageTemplateParser(getActivity());

		// rootView was set in onCreateView, which runs before this callback.
		collageLayout = (CollageLayout) rootView.findViewById(R.id.collageLayout);
		// Must run after collageLayout is assigned on the line above, since it calls into the
		// layout.
		bindLayoutWithThumbNail();

		collageLayout.setBorderDrawable(getResources().getDrawable(R.drawable.collage_border_background));

		// The extra is read as a raw HashMap with no type check and is null when the intent does
		// not carry it; the layout receives it as is.
		@SuppressWarnings("rawtypes")
		HashMap faceRects = (HashMap) getActivity().getIntent().getSerializableExtra("EXTRA_KEY_IMAGE_FACE_RECTS");
		collageLayout.setFaceRectMap(faceRects);

		((Globals) getActivity().getApplicationContext()).stateHolder.setCurrentPage(this);
		// The following lines only log Java heap and native heap sizes.
		Log.info("BC_LOG", "totalMemory:" + Runtime.getRuntime().totalMemory());
		Log.info("BC_LOG", "totalMemory (in-used):" + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
		Log.info("BC_LOG", "nativeHeapAllocatedSize:" + Debug.getNativeHeapAllocatedSize());
		Log.info("BC_LOG", "nativeHeapSize:" + Debug.getNativeHeapSize());
	}

	// bind layout with thumbnail
    private void bindLayoutWithThumbNail(){
    	ImageView thumbnail = (ImageView) getActivity().findViewById(R.id.collageThumbnail);
    	 collageLayout.setThumbnailView(thumbnail);
    }
    
	@Override
	public Collection<WeakReference<SessionListener>> getCallbacks()
	{
		return null;
	}

	public void showUpdateNeededMessage()
	{
		Globals.getInstance().getSharedHelper().showMessage(getActivity(), getString(R.string.collage_need_to_update_app));
	}



	@Override
	public void onResume()
	{
		super.onResume();
		((Globals) getActivity().getApplicationContext()).stateHolder.setCurrentPage(this);
	}



	public void loadCollageTemplate(String materialPath, String xmlPath)
	{
		Log.error("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("CollageBasicView", "setCollageTemplateXMLPath, xmlPath = " + materialPath.concat(xmlPath))));
		// A null result means the template could not be loaded.
		final CollageTemplateParser.Collage collage = templateParser.loadTemplate(materialPath, xmlPath);

		if (collage == null)
		{
			// The toast is posted to the main thread, so this branch can be reached from any
			// thread.
			Globals.runOnMainThread(new Runnable()
			{
				@Override
				public void run()
				{
					Toast.makeText(CollageBasicView.this.getActivity(), getResources().getString(R.string.collage_template_file_missing), Toast.LENGTH_SHORT).show();
				}

			});
			// Returning early leaves the layout's current template unchanged.
			return;
		}

		collageLayout.setTemplate(collage);
	}



	public CollageLayout getCollageLayout()
	{
		return collageLayout;
	}



	@Override
	public void onDestroy()
	{
		// The layout's resources are released before the superclass tears down the fragment.
		collageLayout.release();
		super.onDestroy();
	}
}
