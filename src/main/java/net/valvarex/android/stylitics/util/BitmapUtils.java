/*
 * Reduces bitmaps to colour statistics and matches colours against a list of ColorModel entries,
 * and also downloads, samples and scales bitmaps. The two getDominantColors scanners turn each
 * mostly opaque pixel into boosted HSV values and add them into a ColorBinData. The key is either
 * a hue bin or a black, white or grey code. getColor averages a bin back into one colour int, the
 * kind of value getBestMatchColorModel compares against each entry's hex colour. The
 * setColorWeights overloads raise weights on the same ColorModel list in place, for entries close
 * to a reference colour. The download, decode and scaling helpers share no state with that path.
 */
package net.valvarex.android.stylitics.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.valvarex.android.stylitics.data.model.ColorModel;

public class BitmapUtils {

    /**
     * Calculates dominant brightness/ saturation values and dominant hue value of a source bitmap
     * @param source bitmap to analyse
     * @return Dominant values including combined colors. Example: dominant sat & val black is -1, dominant sat & val white is -2, dominant grey is -3, or over 1000 for dominant brightness/saturation and dominant hue value
     */
    public static Map<Integer, ColorBinData> getDominantColorsBW(Bitmap source) {

        // Keys are hue bins 0–3, bins 1000–1003 for strongly saturated dark or pale pixels, and
        // the negative codes. A null source, or a bitmap with no qualifying pixel, gives an empty
        // map.
        Map<Integer, ColorBinData> colorBinMap = new HashMap<Integer, ColorBinData>();
        if (source != null) {

            // Every pixel is read with getPixel, so the cost grows with width times height.
            for (int rows = 0; rows < source.getHeight(); rows++) {
                for (int columns = 0; columns < source.getWidth(); columns++) {

                    int pixel = source.getPixel(columns, rows);
                    int alpha = Color.alpha(pixel);

                    // Pixels with alpha below 128 are ignored, so a fully transparent bitmap
                    // yields an empty map.
                    if (alpha >= 128) {

                        float[] hsv = new float[3];

                        // RGB to HSV
                        Color.colorToHSV(pixel, hsv);

                        // Boost sat/val values above 0.15, capped at 1
                        if (hsv[1] > 0.15f) {
                            // For example, a saturation of 0.9 becomes 1.05 and is capped to 1.0,
                            // while 0.1 stays 0.1. The boosted values drive both the thresholds
                            // below and the sums.
                            hsv[1] += .15f;
                            if (hsv[1] > 1.f) {
                                hsv[1] = 1.f;
                            }
                        }
                        if (hsv[2] > 0.15f) {
                            hsv[2] += .15f;
                            if (hsv[2] > 1.f) {
                                hsv[2] = 1.f;
                            }
                        }

                        // Generate hue bin value
                        int hueBin = (int) Math.floor((hsv[0] / 100));

                        // Check for b&w low/high sat/val dominance
                        if (hsv[1] <= 0.35f || hsv[2] <= 0.35f) {

                            // Low brightness/Value
                            if (hsv[2] < 0.10f) {

                                // Near-black pixels are zeroed in saturation and value, so bin -1
                                // averages to pure black.
                                hueBin = -1;
                                hsv[1] = 0f;
                                hsv[2] = 0f;
                            }

                            // Low sat/High value
                            else if (hsv[1] <= 0.11f && hsv[2] >= 0.88f) {

                                // Pale, bright pixels are forced to saturation 0 and value 0.99,
                                // so bin -2 averages to near white whatever their tint.
                                hueBin = -2;
                                hsv[1] = 0f;
                                hsv[2] = .99f;
                            }

                            // Low sat/Mid-value
                            else if (hsv[1] <= 0.05f && hsv[2] > 0.35f && hsv[2] < 0.95f) {

                                // Grey pixels keep their measured HSV, so bin -3 averages to the
                                // actual grey shade seen.
                                hueBin = -3;
                            }

                            // High sat for value range
                            // If saturation for a value range is strong enough (above 0.22), offset the hue bin by 1000
                            else if (hsv[1] > 0.22f) {
                                // For example, hue 250 with boosted saturation 0.5 and value 0.30
                                // lands in bin 1002, kept apart from the brighter pixels of bin 2.
                                hueBin += 1000;
                            }

                            else {
                                // A low pixel that matches no class, such as saturation 0.2 and
                                // value 0.6, is dropped and counted in no bin.
                                continue;
                            }
                        }

                        if (!colorBinMap.containsKey(hueBin)) {

                            colorBinMap.put(hueBin, new ColorBinData());
                        }

                        // Only running totals are kept here; getColor divides them by count.
                        colorBinMap.get(hueBin).sumHue += hsv[0];
                        colorBinMap.get(hueBin).sumSat += hsv[1];
                        colorBinMap.get(hueBin).sumVal += hsv[2];
                        colorBinMap.get(hueBin).count++;
                    }
                }
            }
        }

        return colorBinMap;
    }

    /**
     * Applies the same classification as getDominantColorsBW, but only to a window around the
     * centre. The two loops are duplicated, so a change to one has to be made in both.
     */
    public static Map<Integer, ColorBinData> getDominantColorsCenterBW(Bitmap source) {

        Map<Integer, ColorBinData> colorBinMap = new HashMap<Integer, ColorBinData>();
        if (source != null) {

            int width = source.getWidth();
            int height = source.getHeight();
            // The window reaches 15% of each dimension to either side of the middle. For example,
            // a width of 200 gives ignoreWidth 30 and columns 70 to 129. A width below 7 gives 0
            // and no columns at all.
            int ignoreWidth = (int) (((float) width / 100) * 15);
            int ignoreHeight = (int) (((float) height / 100) * 15);

            int startWidth = (width / 2) - ignoreWidth;
            int endWidth = (width / 2) + ignoreWidth;
            int startHeight = (height / 2) - ignoreHeight;
            int endHeight = (height / 2) + ignoreHeight;


            for (int rows = startHeight; rows < endHeight; rows++) {
                for (int columns = startWidth; columns < endWidth; columns++) {

                    int pixel = source.getPixel(columns, rows);
                    int alpha = Color.alpha(pixel);

                    if (alpha >= 128) {

                        float[] hsv = new float[3];

                        // RGB to HSV
                        Color.colorToHSV(pixel, hsv);

                        // Boost sat/val values above 0.15, capped at 1
                        if (hsv[1] > 0.15f) {
                            hsv[1] += .15f;
                            if (hsv[1] > 1.f) {
                                hsv[1] = 1.f;
                            }
                        }
                        if (hsv[2] > 0.15f) {
                            hsv[2] += .15f;
                            if (hsv[2] > 1.f) {
                                hsv[2] = 1.f;
                            }
                        }

                        // Generate hue bin value
                        int hueBin = (int) Math.floor((hsv[0] / 100));

                        // Check for b&w low/high sat/val dominance
                        if (hsv[1] <= 0.35f || hsv[2] <= 0.35f) {

                            // Low brightness/Value
                            if (hsv[2] < 0.10f) {

                                hueBin = -1;
                                hsv[1] = 0f;
                                hsv[2] = 0f;
                            }

                            // Low sat/High value
                            else if (hsv[1] <= 0.11f && hsv[2] >= 0.88f) {

                                hueBin = -2;
                                hsv[1] = 0f;
                                hsv[2] = .99f;
                            }

                            // Low sat/Mid-value
                            else if (hsv[1] <= 0.05f && hsv[2] > 0.35f && hsv[2] < 0.95f) {

                                hueBin = -3;
                            }

                            // High sat for value range
                            else if (hsv[1] > 0.22f) {
                                hueBin += 1000;
                            }

                            else {
                                continue;
                            }
                        }

                        if (!colorBinMap.containsKey(hueBin)) {

                            colorBinMap.put(hueBin, new ColorBinData());
                        }

                        colorBinMap.get(hueBin).sumHue += hsv[0];
                        colorBinMap.get(hueBin).sumSat += hsv[1];
                        colorBinMap.get(hueBin).sumVal += hsv[2];
                        colorBinMap.get(hueBin).count++;
                    }
                }
            }
        }

        return colorBinMap;
    }

    /**
     * Holds the per-bin running sums. The scanners mutate the public fields directly.
     */
    public static class ColorBinData {

        public float sumHue;
        public float sumSat;
        public float sumVal;
        public int count;

        public int getColor() {

            if (count > 0) {

                // Takes a plain arithmetic mean of the stored hue, saturation and value. A bin
                // with count 0 returns black.
                float hue = sumHue / count;
                float sat = sumSat / count;
                float val = sumVal / count;

                return Color.HSVToColor(new float[]{hue, sat, val});
            }
            else {
                return Color.BLACK;
            }
        }
    }

    /**
     * Entries with these exact names are left out of matching and weighting, because List.contains
     * compares whole strings.
     */
    private static final List<String> SKIP_COLORS = Arrays.asList("Unknown", "Other", "Various", "Clear", "Diamond", "Multi-Color");

    public static ColorModel getBestMatchColorModel(ArrayList<ColorModel> ourColors, int theirColor) {

        ColorModel bestMatch = null;

        if (ourColors != null && ourColors.size() != 0) {
            // The start value is far above any distance colourDistance can return (under 800 for
            // 8-bit channels), so the first entry that is not skipped always replaces it.
            double min = 1000000;
            // If every entry is skipped, idx stays 0 and the first entry is returned anyway.
            int idx = 0;

            for (int i = 0; i < ourColors.size(); i++) {

                if (!SKIP_COLORS.contains(ourColors.get(i).getName())) {

                    // getHex must be a bare hex string without '#'. Color.parseColor throws
                    // IllegalArgumentException when it cannot parse the result.
                    int tmpColor = Color.parseColor("#" + ourColors.get(i).getHex());
                    double tmpMin = colourDistance(tmpColor, theirColor);

                    // The comparison is strict, so on a tie the earlier list entry wins.
                    if (tmpMin < min) {

                        min = tmpMin;
                        idx = i;
                    }
                }
            }

            bestMatch = ourColors.get(idx);
        }

        return bestMatch;
    }

    /**
     * Integer form of the red-mean weighting: >>8 divides by 256, and the long arithmetic keeps
     * the products exact.
     */
    public static double colourDistance3(int C1, int C2) {
        long rmean = ( (long)Color.red(C1) + (long)Color.red(C2) ) / 2;
        long r = (long)Color.red(C1) - (long)Color.red(C2);
        long g = (long)Color.green(C1) - (long)Color.green(C2);
        long b = (long)Color.blue(C1) - (long)Color.blue(C2);
        System.out.print("-");
        return Math.sqrt((((512+rmean)*r*r)>>8) + 4*g*g + (((767-rmean)*b*b)>>8));
    }

    /**
     * Plain Euclidean RGB distance. For example, black against white gives sqrt(3·255²) ≈ 441.7.
     */
    public static double colourDistance2(int C1, int C2) {
        int red = Color.red(C1) - Color.red(C2);
        int green = Color.green(C1) - Color.green(C2);
        int blue = Color.blue(C1) - Color.blue(C2);
        System.out.print("-");
        return Math.sqrt(red * red + green * green + blue * blue);
    }

    /**
     * Red weight grows from 2 toward 3 as the mean red rises, blue weight shrinks by the same
     * rule, and green is fixed at 4. For example, red 200 against red 100 with equal green and
     * blue gives rmean 150, weightR ≈ 2.586 and a distance ≈ 160.8.
     */
    public static double colourDistance(int C1, int C2) {

        double weightR, weightG, weightB;
        // The sum is divided as integers before widening to double, so the .5 of an odd sum is
        // lost; for example, reds 1 and 2 give rmean 1.
        double rmean = (Color.red(C1) + Color.red(C2)) / 2;
        int r = Color.red(C1) - Color.red(C2);
        int g = Color.green(C1) - Color.green(C2);
        int b = Color.blue(C1) - Color.blue(C2);
        weightR = 2 + rmean / 256;
        weightG = 4.0;
        weightB = 2 + (255 - rmean) / 256;
        System.out.print("-");
        return Math.sqrt(weightR * r * r + weightG * g * g + weightB * b * b);
    }

    // distance, weight
    public static ArrayList<ColorModel> setColorWeights(ArrayList<ColorModel> ourColors, ColorModel reference, int position) {

        // Mutates the weights of ourColors in place and returns the same list.
        int tmpColor;
        int tmpDist;
        int tmpWeight;

        int colorReference = Color.parseColor("#" + reference.getHex());

        for (ColorModel colorModel : ourColors) {

            if (!SKIP_COLORS.contains(colorModel.getName())) {

                if (colorModel.getId() == reference.getId()) {
                    // The reference's own entry is overwritten with count×10000, even if its
                    // weight was higher. That is ten times the scale any neighbour can reach.
                    colorModel.setWeight(reference.getCount() * 10000);
                    continue;
                }

                tmpColor = Color.parseColor("#" + colorModel.getHex());
                tmpDist = (int) colourDistance2(tmpColor, colorReference);

                tmpWeight = 0;
                // Only a Euclidean distance under 60 counts. For example, count 3 at distance 20
                // gives 3000−20 = 2980, so nearer colours weigh slightly more.
                if (tmpDist < 60) {

                    tmpWeight = (reference.getCount() * 1000) - tmpDist;
                }

                // Weights only ever rise. A far colour gets 0, which changes only an entry whose
                // weight is negative.
                if (colorModel.getWeight() < tmpWeight) {
                    colorModel.setWeight(tmpWeight);
                }
            }
        }

        return ourColors;
    }

    // distance, weight
    public static ArrayList<ColorModel> setColorWeights(ArrayList<ColorModel> ourColors, ColorModel reference, int position, int maxCount) {

        int tmpColor;
        int tmpDist;
        int tmpWeight;

        // Keyed by list index, not by id. The list must not be reordered between filling this map
        // and writing the weights back below.
        Map<Integer, Integer> positionWeights = new HashMap<Integer, Integer>();

        int i = -1;
        int colorReference = Color.parseColor("#" + reference.getHex());

        for (ColorModel colorModel : ourColors) {

            i++;

            if (!SKIP_COLORS.contains(colorModel.getName())) {

                if (colorModel.getId() == reference.getId()) {
                    // Here the reference gets count×1000, the same as a neighbour at distance 0,
                    // rather than the ×10000 of the other overload.
                    positionWeights.put(i, reference.getCount() * 1000);
                    continue;
                }

                tmpColor = Color.parseColor("#" + colorModel.getHex());
                tmpDist = (int) colourDistance2(tmpColor, colorReference);

                if (tmpDist < 60) {

                    tmpWeight = (reference.getCount() * 1000) - tmpDist;
                    positionWeights.put(i, tmpWeight);
                }
            }
        }

        List<Map.Entry<Integer,Integer>> entries = new ArrayList<Map.Entry<Integer, Integer>>(positionWeights.entrySet());
        // Sorts by weight, highest first.
        Collections.sort(entries, new Comparator<Map.Entry<Integer, Integer>>() {
            public int compare(Map.Entry<Integer, Integer> a, Map.Entry<Integer, Integer> b){
                return b.getValue().compareTo(a.getValue());
            }
        });

        // Only the top maxCount candidates are applied. For example, with maxCount 2 and weights
        // 3000, 2980 and 2950, the 2950 entry is left unchanged. A maxCount of 0 or less applies
        // none.
        int len = Math.min(entries.size(), maxCount);

        for (int n = 0; n < len; n++) {

            // As in the other overload, a weight is only raised, never lowered.
            if (ourColors.get(entries.get(n).getKey()).getWeight() < Integer.valueOf(entries.get(n).getValue())) {

                ourColors.get(entries.get(n).getKey()).setWeight(Integer.valueOf(entries.get(n).getValue()));
            }
        }

        return ourColors;
    }

    /**
     * Returns null for any drawable that is not a BitmapDrawable, including no drawable. A null
     * imgView throws.
     */
    public static Bitmap getImageviewBitmap(ImageView imgView) {
        Drawable d = imgView.getDrawable();
        Bitmap bmp = null;

        if(d instanceof BitmapDrawable){
            bmp = ((BitmapDrawable)d).getBitmap();
        }

        return bmp;
    }

    public static Bitmap getImageviewBitmap(ImageView imgView, Drawable defaultDrawable) {

        Bitmap bmp = null;

        Drawable d = null;
        if (imgView != null) {
            d = imgView.getDrawable();
        }

        // This is an identity comparison, so a view still showing its placeholder returns null. A
        // null imgView also ends up returning null.
        if(d == defaultDrawable){
            return bmp;
        }

        if(d instanceof BitmapDrawable){
            bmp = ((BitmapDrawable)d).getBitmap();
        }

        if (bmp != null) {

            // Scales so that the longer side is 100 px, keeping the aspect ratio. For example,
            // 400×200 becomes 100×50 and 200×400 becomes 50×100.
            float aspect = ((float)bmp.getWidth() / (float)bmp.getHeight());

            int newWidth = 100;
            int newHeight = 100;

            if (aspect <= 1) {
                newWidth = (int) (100 * aspect);
            }
            else {
                newHeight = (int) (100 / aspect);
            }

            // With filter false the scaling samples the nearest pixel. The result is a new bitmap,
            // not the view's own.
            bmp = Bitmap.createScaledBitmap(bmp, newWidth, newHeight, false);
        }

        return bmp;
    }

    /**
     * Download a bitmap from a URL and write the content to an output stream.
     *
     * @param urlString The URL to fetch
     * @return true if successful, false otherwise
     */
    public static boolean downloadUrlToStream(String urlString, OutputStream outputStream) {
        // Both streams use 8 KB buffers, so the single-byte loop below makes one underlying read
        // or write per 8 KB.
        final int IO_BUFFER_SIZE = 8 * 1024;
        boolean isSuccess = true;

        HttpURLConnection urlConnection = null;
        BufferedOutputStream out = null;
        BufferedInputStream in = null;

        // These are milliseconds: 7 s to connect and 5 s per read. They are set again on the
        // redirected connection.
        int timeoutConnection = 7000;
        int timeoutSocket = 5000;

        // Disable keep-alive on pre-Froyo releases
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }

        try {

            final URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setConnectTimeout(timeoutConnection);
            urlConnection.setReadTimeout(timeoutSocket);

            // Follow redirect
            boolean redirect = false;

            // getResponseCode sends the request and waits for the status line.
            int status = urlConnection.getResponseCode();

            if (status != HttpURLConnection.HTTP_OK) {
                // Only one hop is followed, and only for 301, 302 and 303. HttpURLConnection
                // already follows same-protocol redirects itself, so this mainly catches switches
                // such as http to https.
                if (status == HttpURLConnection.HTTP_MOVED_TEMP
                        || status == HttpURLConnection.HTTP_MOVED_PERM
                        || status == HttpURLConnection.HTTP_SEE_OTHER)
                    redirect = true;
            }

            if (redirect) {

                // get redirect url from "location" header field
                String newUrl = urlConnection.getHeaderField("Location");
                urlConnection.disconnect();

                // open the new connnection again
                urlConnection = (HttpURLConnection) new URL(newUrl).openConnection();
                urlConnection.setConnectTimeout(timeoutConnection);
                urlConnection.setReadTimeout(timeoutSocket);
            }

            in = new BufferedInputStream(urlConnection.getInputStream(), IO_BUFFER_SIZE);
            out = new BufferedOutputStream(outputStream, IO_BUFFER_SIZE);

            int b;
            while ((b = in.read()) != -1) {
                out.write(b);
            }
        } catch (final Exception e) {
            // Catches any exception, including a malformed URL, a timeout, or the IOException
            // getInputStream throws for status 400 and above. The caller sees only false.
            Log.e("downloadUrlToStream", "Error in downloadBitmap - " + e);
            isSuccess = false;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            try {
                // Closing the buffered wrapper flushes the last bytes and also closes the caller's
                // outputStream. A failure here is reported as false.
                if (out != null) {
                    try {
                        out.close();
                    } catch (final IOException e) {
                        isSuccess = false;
                    }
                }
                if (in != null) {
                    // An error while closing the input is ignored, since all data has already been
                    // read.
                    in.close();
                }
            } catch (final IOException e) {}
        }

        return isSuccess;
    }


    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight, Bitmap.Config bmpConfig) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass only fills outWidth and outHeight, without allocating pixel memory.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeResource(res, resId, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        if (bmpConfig != null) {

            options.inPreferredConfig = bmpConfig;
            // RGB_565 has only 16 bits per pixel, so dithering is turned on to soften colour
            // banding.
            if (bmpConfig.equals(Bitmap.Config.RGB_565)) {
                options.inDither = true;
            }
        }

        return BitmapFactory.decodeResource(res, resId, options);
    }

    public static Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filename, options);
    }

    /**
     * Worked example: 4000×3000 with a request of 400×300 gives ratios of 10 and 10.
     * 12,000,000/100 = 120,000 is within the cap of 240,000, so the result is 10.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // An image within the requested size in both dimensions keeps 1, meaning no downsampling.
        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / reqHeight);
            final int widthRatio = Math.round((float) width / reqWidth);

            // Choose the smallest ratio as inSampleSize value
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;

            // This offers some additional logic in case the image has a strange aspect ratio. For example, a panorama may have a much larger width than height. In these cases the total pixels might still end up being too large to fit into memory. So we should be more aggressive with sample down the image (=larger inSampleSize).
            final float totalPixels = width * height;

            // Anything more than 2x the requested pixels we'll sample down further
            final float totalReqPixelsCap = reqWidth * reqHeight * 2;

            // Panorama example: 8000×1000 requested at 400×400 gives min(3, 20) = 3. 8,000,000/9
            // is still above the cap of 320,000, so the loop climbs to 5, where 8,000,000/25 =
            // 320,000 stops it.
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }

        return inSampleSize;
    }
}
