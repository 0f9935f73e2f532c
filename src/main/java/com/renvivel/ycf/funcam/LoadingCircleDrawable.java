/*
 * Inflates a rotate drawable from an XML resource and spins it by driving its level from the
 * system clock. createFromXml skips to the first start tag, requires that tag to be rotate, and
 * inflates into a new instance. startAnimation and stopAnimation toggle a self-rescheduling
 * runnable that sets the level about every 40 ms while running is true.
 */
package com.renvivel.ycf.funcam;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.RotateDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Xml;

import com.renvivel.ycf.R;
import com.pf.common.utility.SneakyThrow;

import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParserException;

final class LoadingCircleDrawable extends RotateDrawable
{

    private static final long ANIMATION_DURATION_NANOS = TimeUnit.SECONDS.toNanos(4);

    static LoadingCircleDrawable createFromXml(Context context)
    {
        final Resources resources = context.getResources();
        final XmlResourceParser xml = resources.getXml(R.xml.download_loading_circle);
        final AttributeSet attrs = Xml.asAttributeSet(xml);

        try
        {
            int type;

            do
            {
                // Advances past prolog and whitespace events until a start tag or the end of the
                // document; reaching the end without a start tag is reported below.
                type = xml.next();
            }
            while (type != 2 && type != 1);

            if (type != 2)
                throw new XmlPullParserException("No start tag found");

            final String tag = xml.getName();
            if ("rotate".equals(tag))
            {
                final LoadingCircleDrawable drawable = new LoadingCircleDrawable();
                drawable.inflate(resources, xml, attrs);
                return drawable;
            }
            else
                throw new RuntimeException("Unexpected initial tag: " + tag);
        }
        catch (Throwable e)
        {
            // Any failure, checked or not, is rethrown unchanged through SneakyThrow, and the
            // finally block still closes the parser.
            throw SneakyThrow.sneakyThrow(e);
        }
        finally
        {
            xml.close();
        }
    }


    private LoadingCircleDrawable()
    {
    }


    private boolean running;

    private final Runnable updateRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (running)
            {
                // Level follows the clock so one full turn takes ANIMATION_DURATION_NANOS; refreshed every 40 ms.
                final int value = (int) (System.nanoTime() % ANIMATION_DURATION_NANOS * 10000 / ANIMATION_DURATION_NANOS);
                // With nanoTime modulo four seconds at 1e9 ns, the level is 1e9 * 10000 / 4e9 =
                // 2500, a quarter of RotateDrawable's 0 to 10000 level range.
                setLevel(value);
                scheduleSelf(this, SystemClock.uptimeMillis() + 40);
            }
        }
    };


    void startAnimation()
    {
        if (!running)
        {
            running = true;
            // Runs the first update at once; it then reschedules itself through scheduleSelf,
            // which only takes effect when a Callback is set on this drawable.
            updateRunnable.run();
        }
    }

    void stopAnimation()
    {
        if (running)
        {
            running = false;
            // Clearing running and removing the pending update together keeps a queued run from
            // firing, and any run that still fires stops at the running check.
            unscheduleSelf(updateRunnable);
        }
    }
}
