// Part of the stand-in for the remote face service (see FaceServiceStub): the image analysis of
// /api/detect, with quality criteria and attributes measured by plain pixel statistics.
package faceservice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;

/**
 * Analyses one image for /api/detect. Face regions are fixed fractions of the face box (eyes in
 * the band at 30-48% of its height, mouth at 70-90%).
 */
final class FaceAnalysis {
    /** Criterion name, default min and max; the order is the QualityFull list. */
    private static final String DEFAULTS = "ImageWidth 180 100000,ImageHeight 240 100000,"
            + "ImageWidthToHeight 0.74 0.80,ImageChannelsNumber 3 3,PaddingRatio 0.05 1,"
            + "FaceMidPointHorizontalPosition 0.45 0.55,FaceMidPointVerticalPosition 0.30 0.60,"
            + "HeadWidthRatio 0.40 0.75,HeadHeightRatio 0.50 0.85,EyesDistance 60 100000,"
            + "Yaw -10 10,Pitch -10 10,Roll -8 8,BlurLevel 0 0.6,NoiseLevel 0 0.04,"
            + "UnnaturalSkinTone 0 0.5,FaceDynamicRange 64 255,TooDark 0 0.5,TooLight 0 0.5,"
            + "FaceGlare 0 0.05,ShadowsOnFace 0 0.15,BackgroundUniformity 0.8 1,"
            + "ShadowsOnBackground 0 0.1,OtherFaces 0 0,BackgroundColorMatch 0 60,"
            + "EyeLeftClosed 0 0.6,EyeRightClosed 0 0.6,EyeLeftOccluded 0 0.35,EyeRightOccluded 0 0.35,"
            + "EyeLeftCoveredWithHair 0 0.25,EyeRightCoveredWithHair 0 0.25,EyesRed 0 0.02,"
            + "OffGaze 0 0.4,DarkGlasses 0 0.35,FaceOccluded 0 0.15,ForeheadCovering 0 0.3,"
            + "FramesTooHeavy 0 0.3,HeadCovering 0 0.4,HeadPhones 0 0.3,MedicalMask 0 0.5,"
            + "ReflectionOnGlasses 0 0.03,StrongMakeup 0 0.45,ExpressionLevel 0 0.6,MouthOpen 0 0.1,"
            + "ShouldersPose 0 0.2,Smile 0 0.1";
    private static final Map<String, double[]> RANGES = new LinkedHashMap<>();
    private static final List<String> ICAO = Arrays.asList("ImageWidth", "ImageHeight", "ImageWidthToHeight",
            "ImageChannelsNumber", "PaddingRatio", "FaceMidPointHorizontalPosition", "FaceMidPointVerticalPosition",
            "HeadWidthRatio", "HeadHeightRatio", "EyesDistance", "Yaw", "Pitch", "Roll", "BlurLevel", "NoiseLevel",
            "TooDark", "TooLight", "FaceGlare", "ShadowsOnFace", "BackgroundUniformity", "EyeLeftClosed",
            "EyeRightClosed", "DarkGlasses", "HeadCovering");
    private static final List<String> VISA = Arrays.asList("ImageWidth", "ImageHeight", "HeadHeightRatio",
            "FaceMidPointHorizontalPosition", "FaceMidPointVerticalPosition", "Yaw", "Pitch", "Roll", "BlurLevel",
            "TooDark", "TooLight", "BackgroundUniformity");
    /** Width:height of the crop types 0..4. */
    private static final double[] CROP_RATIOS = {3 / 4.0, 4 / 5.0, 2 / 3.0, 1.0, 7 / 9.0};

    static {
        for (String entry : DEFAULTS.split(",")) {
            String[] p = entry.split(" ");
            RANGES.put(p[0], new double[] {Double.parseDouble(p[1]), Double.parseDouble(p[2])});
        }
    }

    private final BufferedImage image;
    private final int channels;
    private final FaceImages.Face f;
    private final int width;
    private final int height;
    private final int band;
    private int[] matchColor = {255, 255, 255};

    private FaceAnalysis(BufferedImage raw, FaceImages.Face face, BufferedImage rgb) {
        image = rgb;
        channels = raw.getColorModel().getNumColorComponents();
        f = face;
        width = rgb.getWidth();
        height = rgb.getHeight();
        band = Math.max(2, Math.min(width, height) / 20);
    }

    /** The "results" object of /api/detect for the decoded image. */
    static JSONObject analyse(JSONObject param, BufferedImage raw) throws JSONException {
        BufferedImage rgb = FaceImages.toRgb(raw);
        FaceImages.Face face = FaceImages.findFace(rgb);
        JSONArray faces = new JSONArray();
        if (face != null) {
            faces.put(new FaceAnalysis(raw, face, rgb).describe(param));
        }
        return new JSONObject().put("faces", faces);
    }

    private JSONObject describe(JSONObject param) throws JSONException {
        String scenario = param.optString("scenario");
        JSONObject out = new JSONObject().put("roi", new JSONArray().put(f.x).put(f.y).put(f.w).put(f.h));
        JSONObject attributes = param.optJSONObject("attributes");
        JSONArray attributeConfig = attributes == null ? null : attributes.optJSONArray("config");
        if (attributeConfig != null || scenario.equals("AttributesAll")) {
            out.put("attributes", entries(attributeConfig, new ArrayList<>(RANGES.keySet()), false));
        }
        JSONObject quality = param.optJSONObject("quality");
        JSONArray qualityConfig = quality == null ? null : quality.optJSONArray("config");
        JSONArray match = quality == null ? null : quality.optJSONArray("backgroundMatchColor");
        if (match != null && match.length() >= 3) {
            matchColor = new int[] {match.getInt(0), match.getInt(1), match.getInt(2)};
        }
        if (qualityConfig != null || scenario.startsWith("Quality")) {
            List<String> names = new ArrayList<>(scenario.equals("QualityFull") ? RANGES.keySet()
                    : scenario.startsWith("QualityVisa") ? VISA : ICAO);
            if (scenario.equals("QualityVisaUSA")) {
                names.add("BackgroundColorMatch");
            }
            out.put("quality", entries(qualityConfig, names, true));
        }
        JSONObject output = param.optJSONObject("outputImageParams");
        JSONObject crop = output == null ? null : output.optJSONObject("crop");
        int type = scenario.equals("QualityVisaSchengen") ? 4 : scenario.equals("QualityVisaUSA") ? 3 : 0;
        if (output != null || scenario.startsWith("Crop") || scenario.equals("Thumbnail") || type != 0) {
            out.put("crop", crop(output, crop == null ? new JSONObject().put("type", type) : crop,
                    scenario.equals("Thumbnail")));
        }
        return out;
    }

    /**
     * Named values for the config's entries, or for the given names when there is no config;
     * quality entries also carry the range (the config's or the default) and inRange. Unknown
     * names are left out.
     */
    private JSONArray entries(JSONArray config, List<String> names, boolean quality) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < (config != null ? config.length() : names.size()); i++) {
            JSONObject c = config != null ? config.getJSONObject(i) : new JSONObject().put("name", names.get(i));
            String name = c.getString("name");
            double value = round(measure(name));
            JSONArray range = c.optJSONArray("range");
            if (range == null || range.length() != 2) {
                double[] known = RANGES.get(name);
                range = known == null ? null : new JSONArray().put(known[0]).put(known[1]);
            }
            if (Double.isNaN(value) || range == null) {
                continue;
            }
            JSONObject entry = new JSONObject().put("name", name).put("value", value);
            if (quality) {
                entry.put("range", range).put("inRange", range.getDouble(0) <= value && value <= range.getDouble(1));
            }
            out.put(entry);
        }
        return out;
    }

    /** Base64 JPEG crop around the face; background pixels take "backgroundColor" if given. */
    private String crop(JSONObject output, JSONObject crop, boolean thumbnail) throws JSONException {
        JSONArray bg = output == null ? null : output.optJSONArray("backgroundColor");
        JSONArray pad = crop.optJSONArray("padColor");
        int padRgb = pad != null ? rgb(pad) : bg != null ? rgb(bg) : 0xffffff;
        int type = crop.optInt("type", 0);
        double ratio = CROP_RATIOS[type >= 0 && type < CROP_RATIOS.length ? type : 0];
        BufferedImage out = FaceImages.crop(image, FaceImages.cropRect(f, ratio), padRgb);
        if (bg != null) {
            for (int y = 0; y < out.getHeight(); y++) {
                for (int x = 0; x < out.getWidth(); x++) {
                    if (!f.isForeground(out.getRGB(x, y))) {
                        out.setRGB(x, y, rgb(bg));
                    }
                }
            }
        }
        JSONArray size = crop.optJSONArray("size");
        if (size != null && size.length() == 2 && size.getInt(0) > 0 && size.getInt(1) > 0) {
            out = FaceImages.resize(out, size.getInt(1), size.getInt(0));
        } else if (thumbnail) {
            out = FaceImages.resize(out, (int) Math.round(120 * ratio), 120);
        }
        return FaceImages.encodeJpeg(out);
    }

    private static int rgb(JSONArray c) throws JSONException {
        return (c.getInt(0) & 0xff) << 16 | (c.getInt(1) & 0xff) << 8 | (c.getInt(2) & 0xff);
    }

    private static double round(double v) {
        return Math.round(v * 10000) / 10000.0;
    }

    /** The value of a criterion or attribute, NaN for an unknown name. */
    private double measure(String name) {
        int[] face = part(0.15, 0.1, 0.85, 0.9);
        int[] eyeL = part(0.15, 0.3, 0.45, 0.48);
        int[] eyeR = part(0.55, 0.3, 0.85, 0.48);
        int[] eyes = part(0.1, 0.28, 0.9, 0.5);
        int[] mouth = part(0.25, 0.7, 0.75, 0.9);
        int[] top = rect(0, 0, width, band);
        IntPredicate dark = c -> FaceImages.grey(c) < 60;
        IntPredicate skin = c -> {
            int r = (c >> 16) & 0xff;
            int g = (c >> 8) & 0xff;
            int b = c & 0xff;
            return r > 95 && g > 40 && b > 20 && r > g && r > b && r - Math.min(g, b) > 15;
        };
        switch (name) {
            case "ImageWidth": return width;
            case "ImageHeight": return height;
            case "ImageWidthToHeight": return (double) width / height;
            case "ImageChannelsNumber": return channels;
            case "PaddingRatio":
                return Math.min(Math.min(f.x, width - f.x - f.w), Math.min(f.y, height - f.y - f.h))
                        / (double) Math.min(width, height);
            case "FaceMidPointHorizontalPosition": return (f.x + f.w / 2.0) / width;
            case "FaceMidPointVerticalPosition": return (f.y + f.h / 2.0) / height;
            case "HeadWidthRatio": return (double) f.w / width;
            case "HeadHeightRatio": return (double) f.h / height;
            case "EyesDistance": return 0.4 * f.w;
            case "Yaw": return 45 * balance(part(0, 0, 0.5, 1), part(0.5, 0, 1, 1), f::isForeground);
            case "Pitch": return 45 * balance(part(0, 0, 1, 0.5), part(0, 0.5, 1, 1), f::isForeground);
            case "Roll": return f.roll;
            case "BlurLevel":
                return Math.max(0, 1 - avg(face, (x, y) -> Math.abs(4 * grey(x, y) - grey(x - 1, y) - grey(x + 1, y)
                        - grey(x, y - 1) - grey(x, y + 1))) / 10);
            case "NoiseLevel": return deviation(top) / 255;
            case "UnnaturalSkinTone": return 1 - frac(face, skin);
            case "FaceDynamicRange": return Math.min(255, 4 * deviation(face));
            case "TooDark": return frac(face, dark);
            case "TooLight": return frac(face, c -> FaceImages.grey(c) > 230);
            case "FaceGlare": return frac(face, c -> FaceImages.grey(c) >= 250);
            case "ShadowsOnFace":
                return Math.abs(mean(part(0.1, 0.1, 0.5, 0.9)) - mean(part(0.5, 0.1, 0.9, 0.9))) / 255;
            case "BackgroundUniformity": return Math.max(0, 1 - deviation(top) / 64);
            case "ShadowsOnBackground":
                return Math.abs(mean(rect(0, 0, band, height)) - mean(rect(width - band, 0, width, height))) / 255;
            case "OtherFaces":
                double left = frac(rect(0, f.y, f.x - f.w / 2, f.y + f.h), f::isForeground);
                double right = frac(rect(f.x + f.w * 3 / 2, f.y, width, f.y + f.h), f::isForeground);
                return Math.max(left, right) > 0.05 ? 1 : 0;
            case "BackgroundColorMatch":
                double distance = 0;
                for (int i = 0; i < 3; i++) {
                    int shift = 16 - 8 * i;
                    distance += sq(avg(top, (x, y) -> (image.getRGB(x, y) >> shift) & 0xff) - matchColor[i]);
                }
                return Math.sqrt(distance);
            case "EyeLeftClosed": return Math.max(0, 1 - deviation(eyeL) / 32);
            case "EyeRightClosed": return Math.max(0, 1 - deviation(eyeR) / 32);
            case "EyeLeftOccluded": return Math.abs(mean(eyeL) - mean(part(0.2, 0.55, 0.8, 0.7))) / 255;
            case "EyeRightOccluded": return Math.abs(mean(eyeR) - mean(part(0.2, 0.55, 0.8, 0.7))) / 255;
            case "EyeLeftCoveredWithHair": return frac(part(0.15, 0.3, 0.45, 0.39), dark);
            case "EyeRightCoveredWithHair": return frac(part(0.55, 0.3, 0.85, 0.39), dark);
            case "EyesRed":
                return frac(eyes, c -> ((c >> 16) & 0xff) > 100 && ((c >> 16) & 0xff) > 1.6 * ((c >> 8) & 0xff)
                        && ((c >> 16) & 0xff) > 1.6 * (c & 0xff));
            case "OffGaze":
                return (Math.abs(balance(part(0.15, 0.3, 0.3, 0.48), part(0.3, 0.3, 0.45, 0.48), dark))
                        + Math.abs(balance(part(0.55, 0.3, 0.7, 0.48), part(0.7, 0.3, 0.85, 0.48), dark))) / 2;
            case "DarkGlasses": return frac(eyes, c -> FaceImages.grey(c) < 50);
            case "FramesTooHeavy": return frac(part(0.1, 0.28, 0.9, 0.31), c -> FaceImages.grey(c) < 50);
            case "ReflectionOnGlasses": return frac(eyes, c -> FaceImages.grey(c) > 245);
            case "FaceOccluded": return frac(face, c -> !f.isForeground(c));
            case "ForeheadCovering": return frac(part(0.2, 0.02, 0.8, 0.22), c -> FaceImages.grey(c) < 70);
            case "HeadCovering": return Math.abs(mean(part(0.1, 0, 0.9, 0.12)) - mean(face)) / 255;
            case "HeadPhones": return (frac(part(0, 0.35, 0.1, 0.65), dark) + frac(part(0.9, 0.35, 1, 0.65), dark)) / 2;
            case "MedicalMask": return 1 - frac(part(0.2, 0.65, 0.8, 0.95), skin);
            case "StrongMakeup":
                return avg(face, (x, y) -> {
                    int c = image.getRGB(x, y);
                    int max = Math.max((c >> 16) & 0xff, Math.max((c >> 8) & 0xff, c & 0xff));
                    int min = Math.min((c >> 16) & 0xff, Math.min((c >> 8) & 0xff, c & 0xff));
                    return max == 0 ? 0 : (max - min) / (double) max;
                });
            case "ExpressionLevel": return Math.min(1, deviation(mouth) / 64);
            case "MouthOpen": return frac(mouth, dark);
            case "Smile":
                double level = mean(mouth) + 50;
                return frac(mouth, c -> FaceImages.grey(c) > level);
            case "ShouldersPose":
                return Math.abs(balance(rect(0, f.y + f.h, f.x + f.w / 2, height),
                        rect(f.x + f.w / 2, f.y + f.h, width, height), f::isForeground));
            default: return Double.NaN;
        }
    }

    /** Face-relative region {x0, y0, x1, y1} (fractions of the face box), clipped to the image. */
    private int[] part(double fx0, double fy0, double fx1, double fy1) {
        return rect((int) (f.x + fx0 * f.w), (int) (f.y + fy0 * f.h),
                (int) Math.ceil(f.x + fx1 * f.w), (int) Math.ceil(f.y + fy1 * f.h));
    }

    /** Region {x0, y0, x1, y1} (end exclusive) clipped to the image without its outermost pixels. */
    private int[] rect(int x0, int y0, int x1, int y1) {
        return new int[] {Math.max(1, x0), Math.max(1, y0), Math.min(width - 1, x1), Math.min(height - 1, y1)};
    }

    /** A per-pixel value. */
    private interface PixelValue {
        double at(int x, int y);
    }

    /** Mean of the value over the region; 0 for an empty region. */
    private static double avg(int[] r, PixelValue value) {
        double sum = 0;
        int n = 0;
        for (int y = r[1]; y < r[3]; y++) {
            for (int x = r[0]; x < r[2]; x++) {
                sum += value.at(x, y);
                n++;
            }
        }
        return n == 0 ? 0 : sum / n;
    }

    private double frac(int[] r, IntPredicate test) {
        return avg(r, (x, y) -> test.test(image.getRGB(x, y)) ? 1 : 0);
    }

    private double mean(int[] r) {
        return avg(r, this::grey);
    }

    /** Standard deviation of the grey level over the region. */
    private double deviation(int[] r) {
        return Math.sqrt(Math.max(0, avg(r, (x, y) -> sq(grey(x, y))) - sq(mean(r))));
    }

    /** (b - a) / (a + b) of the pixel counts passing the test in two regions; 0 when both have none. */
    private double balance(int[] a, int[] b, IntPredicate test) {
        double na = frac(a, test) * Math.max(0, a[2] - a[0]) * Math.max(0, a[3] - a[1]);
        double nb = frac(b, test) * Math.max(0, b[2] - b[0]) * Math.max(0, b[3] - b[1]);
        return na + nb == 0 ? 0 : (nb - na) / (na + nb);
    }

    private int grey(int x, int y) {
        return FaceImages.grey(image.getRGB(x, y));
    }

    private static double sq(double v) {
        return v * v;
    }
}
