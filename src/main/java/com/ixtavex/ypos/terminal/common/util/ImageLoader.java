/*
 * Builds Picasso requests for images that the server scales to fixed sizes. A requested pixel size
 * and scale method are mapped by ImageSize.getBestFit to one predefined size. That size's width
 * and height, with the image name, form the URL under the selected endpoint's imageUrl. Callers
 * get back a RequestCreator to finish and load themselves.
 */
package com.ixtavex.ypos.terminal.common.util;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.ixtavex.ypos.terminal.common.application.Application;
import com.ixtavex.ypos.terminal.core.ServerEndpoints;

public class ImageLoader
{

    /**
     * Path segment placed between the endpoint's image base URL and the "WxH/" size segment.
     */
    private static String imagePath = "/image/Scale/";

    /**
     * For name "abc" and WIDTH_128 the URL is imageUrl + "/image/Scale/128x128/abc.jpg". A null
     * name becomes empty, leaving "/.jpg" at the end.
     */
    private static RequestCreator buildImageRequest(String imageName, ImageSize imageSize)
    {
        imageName = imageName == null ? "" : imageName;
        String size = String.format("%sx%s/", imageSize.valueWidth, imageSize.valueHeight);

        String url = ServerEndpoints.getSelected().imageUrl + imagePath + size + imageName + ".jpg";

        return Application.getPicasso().load(url);
    }

    public static RequestCreator getCroppedImage(String imageResource, final int maxNativeScale, final boolean allowExceedMax)
    {
        return getImage(imageResource, maxNativeScale, allowExceedMax, ScaleMethod.CROP);
    }

    public static RequestCreator getScaledImage(String imageResource, final int maxNativeScale, final boolean allowExceedMax)
    {
        return getImage(imageResource, maxNativeScale, allowExceedMax, ScaleMethod.SCALE);
    }


    private static RequestCreator getImage(final String imageResource, final int maxNativeScale, final boolean allowExceedMax,
                              ScaleMethod method)
    {

        // square is always true here, so the three entries whose height differs from their width
        // cannot be picked through this path.
        ImageSize imageSize = ImageSize.getBestFit(maxNativeScale, allowExceedMax, method, true);

        return buildImageRequest(imageResource, imageSize);
    }


    public static Picasso getPicasso()
    {
        return Application.getPicasso();
    }

    /**
     * Each entry pairs width and height strings, used in the URL, with the scale method it belongs
     * to. Single-value entries are square.
     */
    @SuppressWarnings("unused")
    public enum ImageSize
    {
        WIDTH_32_SCALE("32", ScaleMethod.SCALE),
        WIDTH_64_SCALE("64", ScaleMethod.SCALE),
        WIDTH_128_SCALE("128", ScaleMethod.SCALE),
        WIDTH_180_SCALE("180", ScaleMethod.SCALE),
        WIDTH_256_SCALE("256", ScaleMethod.SCALE),
        WIDTH_512_SCALE("512", ScaleMethod.SCALE),
        WIDTH_1024_SCALE("1024", ScaleMethod.SCALE),

        WIDTH_64("64", ScaleMethod.CROP),
        WIDTH_128("128", ScaleMethod.CROP),
        WIDTH_180("180", ScaleMethod.CROP),
        WIDTH_256("256", ScaleMethod.CROP),
        WIDTH_512("512", ScaleMethod.CROP),
        WIDTH_1024("1024", ScaleMethod.CROP),

        /**
         * Non-square entries, chosen only when getBestFit is called with square false.
         */
        WIDTH_256_144("256", "168", ScaleMethod.CROP),
        WIDTH_512_288("512", "336", ScaleMethod.CROP),
        WIDTH_1024_576("1024", "672", ScaleMethod.CROP);

        /**
         * Parsed once in the constructor so size comparisons avoid reparsing the strings.
         */
        public final int valueWidthInt, valueHeightInt;
        public String valueHeight;
        public String valueWidth;
        public ScaleMethod method;

        ImageSize(String value, ScaleMethod method)
        {
            this.valueHeight = value;
            this.valueWidth = value;
            this.valueHeightInt = Integer.valueOf(value);
            this.valueWidthInt = Integer.valueOf(value);
            this.method = method;
        }

        ImageSize(String valueWidth, String valueHeight, ScaleMethod method)
        {
            this.valueHeight = valueHeight;
            this.valueWidth = valueWidth;
            this.valueHeightInt = Integer.valueOf(valueHeight);
            this.valueWidthInt = Integer.valueOf(valueWidth);
            this.method = method;
        }

        private static Float density;


        /**
         * Among entries with the same method and squareness, finds the widest one at or below size
         * and the narrowest one at or above it. Example with SCALE, density 1, size 200: the
         * candidates are 180 and 256, and the threshold is (int)(76 * 0.3) = 22. A gap of 20 is
         * not above 22, so 180 is returned. For size 210 the gap is 30, so 256 is returned.
         */
        public static ImageSize getBestFit(int size, boolean allowExceedMax, ScaleMethod method, boolean square)
        {

            if (allowExceedMax)
            {
                // The compound assignment truncates the float product back to int, so 100 at
                // density 1.33 becomes 133.
                size *= ImageSize.getDensity();
            }

            ImageSize best_size_larger = null;
            ImageSize best_size_smaller = null;
            for (ImageSize imageSize : values())
            {
                if (imageSize.method.equals(method))
                {

                    if (imageSize.valueWidthInt <= size &&
                            (best_size_smaller == null || best_size_smaller.valueWidthInt < imageSize.valueWidthInt) &&
                            square == imageSize.valueHeight.equals(imageSize.valueWidth))
                    {
                        best_size_smaller = imageSize;
                    }

                    if (imageSize.valueWidthInt >= size &&
                            (best_size_larger == null || best_size_larger.valueWidthInt > imageSize.valueWidthInt) &&
                            square == imageSize.valueHeight.equals(imageSize.valueWidth))
                    {
                        best_size_larger = imageSize;
                    }
                }
            }


            // An exact width match leaves both searches on the same entry.
            if (best_size_larger != null && best_size_larger.equals(best_size_smaller))
            {
                return best_size_larger;
            }

            // A size above every candidate gets the widest one; a size below every candidate gets
            // the narrowest one.
            if (best_size_larger == null && best_size_smaller != null)
            {
                // The largest size returned is better suited than nothing
                return best_size_smaller;
            }
            else if (best_size_larger != null && best_size_smaller == null)
            {
                return best_size_larger;
            }

            // No exact matches found
            // if our desired size exceeds the smaller by more than 30% of the difference
            // between the bigger and smaller, use the bigger.
            // else use the smaller.
            boolean diffInBetween = (size - best_size_smaller.valueWidthInt) >
                    (int) ((best_size_larger.valueWidthInt - best_size_smaller.valueWidthInt) * 0.3F);
            return diffInBetween ? best_size_larger : best_size_smaller;
        }


        /**
         * Read from the application's display metrics on the first call and cached for later
         * calls.
         */
        private static Float getDensity()
        {
            if (density == null)
            {
                density = Application.getInstance().getResources().getDisplayMetrics().density;
            }
            return density;
        }
    }

    /**
     * value holds the lowercase method name.
     */
    public enum ScaleMethod
    {
        CROP("crop"), SCALE("scale");

        public String value;

        ScaleMethod(String value)
        {
            this.value = value;
        }

        @Override
        public String toString()
        {
            // Renders, for example, ServerMethod{value='crop'}.
            return "ServerMethod{" + "value='" + value + '\'' + '}';
        }
    }


}
