package com.renvivel.ycf.utility;

import android.graphics.PointF;

public class PointInPolygon
{
    // Ray casting: the result flips for every polygon edge crossed by a ray from the point towards +x.
    public static boolean containsPoint( PointF[] polygon,  float x,  float y)
    {
        // j trails i by one and starts at the last vertex, so the closing edge is tested as well.
        int j = polygon.length - 1;
        boolean inside = false;
        for (int i = 0; i < polygon.length; j = i++)
        {
            // The straddle test rejects horizontal edges, so the divisor below is never zero.
            if (polygon[i].y > y != polygon[j].y > y &&
                    x < (polygon[j].x - polygon[i].x) * (y - polygon[i].y) / (polygon[j].y - polygon[i].y) + polygon[i].x)
            {
                inside = !inside;
            }
        }
        return inside;
    }
}
