/*
 * Geometry helpers for the crop-and-rotate viewer: a table of aspect ratios per crop mode, point
 * rotation about a center in top-left screen coordinates, fitting and centering rectangles,
 * rotated-rectangle corners, scale limits, clamping, tolerance checks, and line and segment math.
 * CrossPointCalculation.Point stores y negated, so segments hold y-up values. toLineEquations and
 * getPointSides negate y again, which makes their lines and side tests work in screen coordinates.
 * intersect works in the y-up frame and flips the crossing point's y back to screen coordinates.
 */
package com.renvivel.ycf.widgetpool.croprotateview;

import java.util.HashMap;

public class CropRotateUtility {

    /**
     * Width/height ratio per crop mode, for example R16x9 maps to 16/9 ≈ 1.778, while ORIGINAL and
     * FREE both map to -1 instead of a positive ratio.
     */
    public static HashMap<CropModeName, Double> ratios = new HashMap<CropModeName, Double>();

    static {
        ratios.put(CropModeName.ORIGINAL, -1d);
        ratios.put(CropModeName.SQUARE, 1d);
        ratios.put(CropModeName.FREE, -1d);
        ratios.put(CropModeName.R3x2, 3d/2d);
        ratios.put(CropModeName.R4x3, 4d/3d);
        ratios.put(CropModeName.R16x9, 16d/9d);
        ratios.put(CropModeName.R2x3, 2d/3d);
        ratios.put(CropModeName.R3x4, 3d/4d);
        ratios.put(CropModeName.R9x16, 9d/16d);
    }

    public static enum CropModeName {
        ORIGINAL,
        SQUARE,
        FREE,
        R3x2,
        R4x3,
        R16x9,
        R2x3,
        R3x4,
        R9x16
    }

    // The origin is Top Left
    static double[] rotatePoint(final long degree, final double _X_, final double _Y_, final double centerX, final double centerY) {

        // Translate coordinate system to make origin to (centerX, -centerY)
        double x = _X_ - centerX;
        // Screen y grows downward, so it is negated to rotate in a y-up frame, and positive
        // degrees therefore turn counterclockwise on screen. Example: (10, 0) rotated 90 about (0,
        // 0) becomes about (0, -10).
        double y = -(_Y_ - centerY);

        double radiant = degree*Math.PI/180;
        double X_ = x*Math.cos(radiant) - y*Math.sin(radiant);
        double Y_ = x*Math.sin(radiant) + y*Math.cos(radiant);

        // Translate coordinate system back, invert axis Y back
        return new double[] {X_ + centerX, -Y_ + centerY};
    }

    // Return: [x, y, w, h]
    static double[] getCenteredRect(final double scale, final double width, final double height, final double boundWidth, final double boundHeight) {
        // Example: scale 0.5 and 800x600 inside 1000x1000 give [300, 350, 400, 300]; a rect larger
        // than the bound gets a negative x or y.
        double finalWidth = width*scale;
        double finalHeight = height*scale;

        return new double[] {(boundWidth - finalWidth)/2, (boundHeight - finalHeight)/2, finalWidth, finalHeight};
    }

    static double getFitScale(double originWidth, double originHeight, double boundWidth, double boundHeight) {
        double fitScale = 1d;

        // Only ever shrinks: 2000x1000 into 1000x1000 gives min(0.5, 1.0) = 0.5, while anything
        // already inside the bound keeps 1.
        if ((originWidth > boundWidth) || (originHeight > boundHeight)) {
            fitScale = Math.min(boundWidth/originWidth, boundHeight/originHeight);
        }

        return fitScale;
    }
    
    // Return x0, y0, x1, y1, x2, y2, x3, y3
    static double[][] getRotatedCorners(final long angle, final double x, final double y, final double width, final double height) {
        // Corners are rotated by -angle about the rectangle's center, in the order top-left,
        // top-right, bottom-right, bottom-left, each as an {x, y} pair.
        double centerX = x + width/2;
        double centerY = y + height/2;
        double[] pt0 = rotatePoint(-angle, x, y, centerX, centerY);
        double[] pt1 = rotatePoint(-angle, x+width, y, centerX, centerY);
        double[] pt2 = rotatePoint(-angle, x+width, y+height, centerX, centerY);
        double[] pt3 = rotatePoint(-angle, x, y+height, centerX, centerY);
        return new double[][] {pt0, pt1, pt2, pt3};
    }

    static double computeMinScale(double initialScale, double imageMinSize, double screenMinSize, double cropMinSize) {
        // Example: initialScale 2, imageMinSize 300, screenMinSize 200 and cropMinSize 100 give
        // max(floor(300/2), 100) = 150.
        return Math.max(floorToInt(Math.max(Math.abs(imageMinSize), screenMinSize)/initialScale), cropMinSize);
    }

    static double computeMaxScale(double initialScale, double imageMaxSize, double panelMinSize, double destSize) {
        // Example: initialScale 1.5, imageMaxSize 1000, destSize 800 and panelMinSize 500 give
        // max(floor(1000*1.5), 500) = 1500.
        return Math.max(floorToInt(Math.max(Math.abs(imageMaxSize), destSize)*initialScale), panelMinSize);
    }

    static double[] clampPoint(double x, double y, double width, double height) {
        // The upper bound is exclusive, so x = 1000 with width 1000 becomes 999.
        if (x < 0) {
            x = 0;
        }
        else if (x >= width) {
            x = width - 1;
        }
        if (y < 0) {
            y = 0;
        }
        else if (y >= height) {
            y = height - 1;
        }
        return new double[] {x, y};
    }

    // Return true if testVal in the threshold band of refVal
    // Check if testVal is the approximate value of refVal
    static boolean isWithinTolerance(double refValue, double testValue, double ratioErrorAllowed) {
        double max = (1 + ratioErrorAllowed)*refValue;
        double min = (1 - ratioErrorAllowed)*refValue;
        // Both ends are exclusive: reference 100 at 2% accepts only (98, 102), so 102 fails. For
        // refValue 0 or below, min is not below max, so nothing passes.
        return ((min < testValue) && (testValue < max));
    }
    static boolean isWithinTolerance(double refValue, double testValue) {
        return isWithinTolerance(refValue, testValue, 0.02d);   // 2%
    }

    static LineEquation[] toLineEquations(CrossPointCalculation.Segment[] segments) {
        LineEquation[] lines = new LineEquation[segments.length];
        for (int i = 0; i < segments.length; i++) {
            // Variable naming convention is (A, B, C)
            // Standard line equation Ax + By + C = 0
            double A, C;
            double B;
            // A vertical segment becomes x + C = 0 with C = -x, since its slope would need a
            // division by zero.
            if ((segments[i].a.x - segments[i].b.x) == 0) {
                B = 0;
                A = 1;
                C = -segments[i].a.x;
            }
            else {
                B = 1;
                // Negating the stored y values recovers screen y, so the line is A*x + y + C = 0
                // in screen coordinates, with A the negated slope. Screen segment (0,0)-(2,4)
                // gives A = -2 and C = 0, that is y = 2x.
                A = -((-1*segments[i].a.y - -1*segments[i].b.y)/(segments[i].a.x - segments[i].b.x));
                C = segments[i].a.y + A*(-segments[i].a.x);
            }

            lines[i] = new LineEquation(A, B, C);
        }

        return lines;
    }

    static int[] getPointSides(final CrossPointCalculation.Point p, final LineEquation[] lines) {
        int[] sides = new int[lines.length];
        for (int i = 0; i < lines.length; i++) {
            // lines[i].a -> A
            // lines[i].b -> B
            // lines[i].c -> C

            // Calculate Ax - By + C
            double value = lines[i].a*p.x + lines[i].b*(-1*p.y) + lines[i].c;
            // The sign, compared exactly with zero, says which side of each line the point is on,
            // and a point on the line gives 0. With y = 2x above, screen point (0, 1) gives -2*0 +
            // 1 + 0 = 1.
            if (value > 0) {
                sides[i] = 1;
            }
            else if (value == 0) {
                sides[i] = 0;
            }
            else {
                sides[i] = -1;
            }
        }
        return sides;
    }

    static int floorToInt(double value) {
        // Rounds toward negative infinity, so -1.5 becomes -2; doubles outside int range saturate
        // at Integer.MIN_VALUE or Integer.MAX_VALUE.
        return (int) Math.floor(value);
    }

    static double maxOf(double[] nums) {
        // Empty input throws here, and since Math.max and Math.min return NaN for a NaN argument,
        // any NaN element makes maxOf and minOf return NaN.
        if (nums.length == 0) {
            throw new IllegalArgumentException("Invalid argument: nums.length should not be 0");
        }

        double maxVal = nums[0];
        for (int i = 1; i < nums.length; i++) {
            maxVal = Math.max(maxVal, nums[i]);
        }
        return maxVal;
    }

    static double minOf(double[] nums) {
        if (nums.length == 0) {
            throw new IllegalArgumentException("Invalid argument: nums.length should not be 0");
        }

        double minVal = nums[0];
        for (int i = 1; i < nums.length; i++) {
            minVal = Math.min(minVal, nums[i]);
        }
        return minVal;
    }

    static class CrossPointCalculation {

        enum CrossType {
            CROSS,
            COLINE,
            PARALELL
        }

        static class Point {
            double x, y;
            /**
             * The second argument is stored negated, so points built from screen coordinates hold
             * a y that points up.
             */
            Point(double A, double B) {
                x = A;
                y = -1*B;
            }
        }

        static class Segment {
            Point a, b;
            Segment(Point A, Point B) {
                a = A;
                b = B;
            }
        }

        static class CrossResult {
            /**
             * x and y carry a position only for CROSS; COLINE and PARALELL results hold (0, 0).
             */
            CrossType type;
            double x, y;

            CrossResult(CrossType t, double X, double Y) {
                type = t;
                x = X;
                y = Y;
            }
        }

        static CrossResult intersect(final Segment segment0, final Segment segment1) {
            CrossResult result = null;

            // Line: A0*x + B0*y = C0
            // (0, 0) is top left corner
            double A0 = segment0.b.y - segment0.a.y;
            // Built from the stored y-up values, each line is A*x + B*y = C and passes through
            // both end points of its segment.
            double B0 = segment0.a.x - segment0.b.x;
            double C0 = segment0.a.x*segment0.b.y - segment0.b.x*segment0.a.y;

            // Line: A1*x + B1*y = C1
            // (0, 0) is top left corner
            double A1 = segment1.b.y - segment1.a.y;
            double B1 = segment1.a.x - segment1.b.x;
            double C1 = segment1.a.x*segment1.b.y - segment1.b.x*segment1.a.y;

            // Cramer's Rule
            // x = (B1*C0 - B0*C1)/(A0*B1 - A1*B0)
            // y = (A0*C1 - C0*A1)/(A0*B1 - A1*B0)
            double determinant = (A0*B1 - A1*B0);
            // Determinants within 1e-5 of zero count as parallel. Otherwise the point found is
            // where the two full lines meet, with no check that it lies on either segment.
            if (Math.abs(determinant) < 1.0E-5) {
                double ratioA = 0;
                if (A1 != 0) {
                    ratioA = A0/A1;
                }
                else {
                    // A1 of zero means the second line is horizontal in this frame, so the ratio
                    // falls back to the B coefficients.
                    ratioA = B0/B1;
                }

                // When A0 * B1 – A1 * B0 = 0, either paralleled or coline
                if ((C0 != 0) || (C1 != 0)) {
                    // a0/a1 = b0/b1 = c0/c1 -> coline
                    if ((ratioA == C0/C1)) {
                        result = new CrossResult(CrossType.COLINE, 0, 0);
                    }
                    else {
                        result = new CrossResult(CrossType.PARALELL, 0, 0);
                    }
                }
                else {
                    // C0 = 0 and C1 = 0 -> coline
                    result = new CrossResult(CrossType.COLINE, 0, 0);
                }
            }
            else {
                // Example: screen segments (0,0)-(2,2) and (0,2)-(2,0) give determinant 8, x_ = 1
                // and y_ = -1, which is returned as screen point (1, 1).
                double x_ = (B1*C0 - B0*C1)/determinant;
                double y_ = (A0*C1 - C0*A1)/determinant;
                // Transform to right hand rule coordinate system
                result = new CrossResult(CrossType.CROSS, x_, -1*y_);
            }

            return result;
        }

    }

    static class LineEquation {
        public double a, b, c;
        public LineEquation(double A, double B, double C) {
            a = A;
            b = B;
            c = C;
        }
    }

}
