// Part of the stand-in for the remote face service (see FaceServiceStub): image decoding and
// encoding, crops, a similarity measure and the image analysis of /api/detect. A face is found as
// the native core's stand-in finds it; the analysis gives the image's size and channels, the face
// box's place and size, the eyes distance and roll from the box, the dark and light share of the
// face and the uniformity and colour of the background (the image's top band). Other names are
// left out of the answer.
package faceservice;

import com.ralnevio.liveness.NativeWrapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.function.IntPredicate;

import javax.imageio.ImageIO;

import app.face.BackgroundCriteria;
import app.face.Criterion;
import app.face.HeadSizeCriteria;
import app.face.ImageCriteria;
import app.face.LightingCriteria;

import face.model.FaceAttribute;

final class FaceAnalysis {
    /** The SDK's default criteria, whose ranges apply where the request sends none. */
    private static final List<Criterion> DEFAULTS = Arrays.asList(ImageCriteria.paddingRatio(),
            HeadSizeCriteria.faceMidPointHorizontalPosition(), HeadSizeCriteria.faceMidPointVerticalPosition(),
            HeadSizeCriteria.headWidthRatio(), HeadSizeCriteria.headHeightRatio(), HeadSizeCriteria.eyesDistance(),
            HeadSizeCriteria.roll(), LightingCriteria.tooDark(), LightingCriteria.tooLight(),
            BackgroundCriteria.backgroundUniformity(), BackgroundCriteria.defaultBackgroundColorMatch());
    /** Width:height of the crop types 0..4. */
    private static final double[] CROP_RATIOS = {3 / 4.0, 4 / 5.0, 2 / 3.0, 1.0, 7 / 9.0};

    private final BufferedImage image;
    private final int channels;
    /** The face box {x, y, w, h} and the background's grey level. */
    private final int[] f;
    private int matchColor = BackgroundCriteria.defaultBackgroundColorMatch().getValue();

    private FaceAnalysis(BufferedImage raw, BufferedImage rgb, int[] face) {
        image = rgb;
        channels = raw.getColorModel().getNumColorComponents();
        f = face;
    }

    /** Decodes base64 image data; null when it is not an image. */
    static BufferedImage decode(String base64) {
        try {
            return ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    /** Base64 JPEG of the image, without line breaks. */
    static String encodeJpeg(BufferedImage image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    static int grey(int rgb) {
        return (299 * ((rgb >> 16) & 0xff) + 587 * ((rgb >> 8) & 0xff) + 114 * (rgb & 0xff)) / 1000;
    }

    /** The face as {x, y, w, h, background} in the grey levels of the image, or null. */
    static int[] findFace(BufferedImage image) {
        int w = image.getWidth();
        byte[] levels = new byte[w * image.getHeight()];
        for (int i = 0; i < levels.length; i++) {
            levels[i] = (byte) grey(image.getRGB(i % w, i / w));
        }
        return NativeWrapper.findFace(levels, w, image.getHeight());
    }

    /** The part r = {x, y, width, height} of the image scaled to w x h as plain RGB; what lies outside the image gets padRgb. */
    static BufferedImage draw(BufferedImage image, int[] r, int w, int h, int padRgb) {
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setColor(new Color(padRgb));
        g.fillRect(0, 0, w, h);
        g.drawImage(image, 0, 0, w, h, r[0], r[1], r[0] + r[2], r[1] + r[3], null);
        g.dispose();
        return out;
    }

    /** The image as plain RGB. */
    static BufferedImage toRgb(BufferedImage image) {
        return draw(image, new int[] {0, 0, image.getWidth(), image.getHeight()}, image.getWidth(), image.getHeight(), 0);
    }

    /**
     * Similarity in [0, 1] of two faces: one less the mean grey level difference of the inner
     * part of each face box (without the corners that show background) scaled to 24 x 24.
     */
    static double similarity(BufferedImage a, int[] fa, BufferedImage b, int[] fb) {
        BufferedImage sa = draw(a, inner(fa), 24, 24, 0);
        BufferedImage sb = draw(b, inner(fb), 24, 24, 0);
        double difference = 0;
        for (int i = 0; i < 24 * 24; i++) {
            difference += Math.abs(grey(sa.getRGB(i % 24, i / 24)) - grey(sb.getRGB(i % 24, i / 24))) / (255.0 * 24 * 24);
        }
        return 1 - difference;
    }

    /** The inner 70% x 80% of the face box. */
    private static int[] inner(int[] f) {
        return new int[] {f[0] + f[2] * 15 / 100, f[1] + f[3] / 10, Math.max(1, f[2] * 70 / 100), Math.max(1, f[3] * 80 / 100)};
    }

    /** The "results" object of /api/detect for the decoded image. */
    static JSONObject analyse(JSONObject param, BufferedImage raw) throws JSONException {
        BufferedImage rgb = toRgb(raw);
        int[] face = findFace(rgb);
        return new JSONObject().put("faces", face == null ? new JSONArray()
                : new JSONArray().put(new FaceAnalysis(raw, rgb, face).describe(param)));
    }

    private JSONObject describe(JSONObject param) throws JSONException {
        String scenario = param.optString("scenario");
        JSONObject out = new JSONObject().put("roi", new JSONArray().put(f[0]).put(f[1]).put(f[2]).put(f[3]));
        JSONObject attributes = param.optJSONObject("attributes");
        JSONArray attributeConfig = attributes == null ? null : attributes.optJSONArray("config");
        if (attributeConfig != null || scenario.equals("AttributesAll")) {
            out.put("attributes", entries(attributeConfig, false));
        }
        JSONObject quality = param.optJSONObject("quality");
        JSONArray qualityConfig = quality == null ? null : quality.optJSONArray("config");
        JSONArray match = quality == null ? null : quality.optJSONArray("backgroundMatchColor");
        if (match != null && match.length() >= 3) {
            matchColor = rgb(match);
        }
        if (qualityConfig != null || scenario.startsWith("Quality")) {
            out.put("quality", entries(qualityConfig, true));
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
     * Named values for the config's entries, or for every measured value when there is no config;
     * quality entries also carry the range (the config's or the SDK's default) and inRange, true
     * where there is no range.
     */
    private JSONArray entries(JSONArray config, boolean quality) throws JSONException {
        JSONArray names = config;
        if (names == null) {
            names = new JSONArray();
            for (FaceAttribute attribute : FaceAttribute.values()) {
                names.put(new JSONObject().put("name", attribute.getName()));
            }
        }
        JSONArray out = new JSONArray();
        for (int i = 0; i < names.length(); i++) {
            String name = names.getJSONObject(i).getString("name");
            double value = measure(name);
            if (Double.isNaN(value)) {
                continue;
            }
            JSONObject entry = new JSONObject().put("name", name).put("value", Math.round(value * 10000) / 10000.0);
            JSONArray range = names.getJSONObject(i).optJSONArray("range");
            for (Criterion d : DEFAULTS) {
                if (range == null && d.getAttribute().getName().equals(name)) {
                    range = new JSONArray().put(d.getDefaultRange().getMin()).put(d.getDefaultRange().getMax());
                }
            }
            if (quality) {
                entry.put("range", range).put("inRange", range == null
                        || range.getDouble(0) <= value && value <= range.getDouble(1));
            }
            out.put(entry);
        }
        return out;
    }

    /**
     * Base64 JPEG crop around the face, which takes about 60% of its height and at most 75% of
     * its width; background pixels take "backgroundColor" if given.
     */
    private String crop(JSONObject output, JSONObject crop, boolean thumbnail) throws JSONException {
        JSONArray bg = output == null ? null : output.optJSONArray("backgroundColor");
        JSONArray pad = crop.optJSONArray("padColor");
        int type = crop.optInt("type", 0);
        double ratio = CROP_RATIOS[type >= 0 && type < CROP_RATIOS.length ? type : 0];
        double h = Math.max(f[3] / 0.6, f[2] / 0.75 / ratio);
        int[] rect = {(int) Math.round(f[0] + f[2] / 2.0 - h * ratio / 2), (int) Math.round(f[1] + f[3] / 2.0 - h / 2),
                Math.max(1, (int) Math.round(h * ratio)), Math.max(1, (int) Math.round(h))};
        JSONArray size = crop.optJSONArray("size");
        boolean sized = size != null && size.length() == 2 && size.getInt(0) > 0 && size.getInt(1) > 0;
        int height = sized ? size.getInt(0) : thumbnail ? 120 : rect[3];
        int width = sized ? size.getInt(1) : thumbnail ? (int) Math.round(120 * ratio) : rect[2];
        BufferedImage out = draw(image, rect, width, height, pad != null ? rgb(pad) : bg != null ? rgb(bg) : 0xffffff);
        for (int i = 0; bg != null && i < width * height; i++) {
            if (Math.abs(grey(out.getRGB(i % width, i / width)) - f[4]) <= NativeWrapper.FOREGROUND_DELTA) {
                out.setRGB(i % width, i / width, rgb(bg));
            }
        }
        return encodeJpeg(out);
    }

    private static int rgb(JSONArray c) throws JSONException {
        return (c.getInt(0) & 0xff) << 16 | (c.getInt(1) & 0xff) << 8 | (c.getInt(2) & 0xff);
    }

    /** The value of a criterion or attribute, NaN for a name this analysis does not measure. */
    private double measure(String name) {
        int width = image.getWidth();
        int height = image.getHeight();
        switch (name) {
            case "ImageWidth": return width;
            case "ImageHeight": return height;
            case "ImageWidthToHeight": return (double) width / height;
            case "ImageChannelsNumber": return channels;
            case "PaddingRatio":
                return Math.min(Math.min(f[0], width - f[0] - f[2]), Math.min(f[1], height - f[1] - f[3]))
                        / (double) Math.min(width, height);
            case "FaceMidPointHorizontalPosition": return (f[0] + f[2] / 2.0) / width;
            case "FaceMidPointVerticalPosition": return (f[1] + f[3] / 2.0) / height;
            case "HeadWidthRatio": return (double) f[2] / width;
            case "HeadHeightRatio": return (double) f[3] / height;
            // the eyes lie level in the box, at 30% and 70% of its width
            case "EyesDistance": return 0.4 * f[2];
            case "Roll": return 0;
            case "TooDark": return faceShare(grey -> grey < 60);
            case "TooLight": return faceShare(grey -> grey > 230);
            case "BackgroundUniformity": return Math.max(0, 1 - background()[4] / 64);
            case "BackgroundColorMatch":
                double[] mean = background();
                Color match = new Color(matchColor);
                return 1 - Math.hypot(mean[0] - match.getRed(), Math.hypot(mean[1] - match.getGreen(), mean[2] - match.getBlue())) / Math.sqrt(3) / 255;
            default: return Double.NaN;
        }
    }

    /** Share of the inner part of the face box whose grey level passes the test. */
    private double faceShare(IntPredicate test) {
        int[] r = inner(f);
        int hits = 0;
        for (int i = 0; i < r[2] * r[3]; i++) {
            hits += test.test(grey(image.getRGB(r[0] + i % r[2], r[1] + i / r[2]))) ? 1 : 0;
        }
        return (double) hits / (r[2] * r[3]);
    }

    /** Mean red, green, blue and grey level and the grey level's deviation over the top band. */
    private double[] background() {
        int width = image.getWidth();
        int band = Math.max(2, Math.min(width, image.getHeight()) / 20);
        double[] sums = new double[5];
        for (int i = 0; i < width * band; i++) {
            int c = image.getRGB(i % width, i / width);
            double[] values = {(c >> 16) & 0xff, (c >> 8) & 0xff, c & 0xff, grey(c), grey(c) * grey(c)};
            for (int k = 0; k < 5; k++) {
                sums[k] += values[k] / (width * band);
            }
        }
        sums[4] = Math.sqrt(Math.max(0, sums[4] - sums[3] * sums[3]));
        return sums;
    }
}
