// Part of the stand-in for the remote face service (see FaceServiceStub): image decoding and
// encoding, a plain face finder, crops and a similarity measure.
package faceservice;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import javax.imageio.ImageIO;

/**
 * Image helpers of the face service stand-in. A "face" is the bounding box of the pixels whose
 * grey level clearly differs from the background seen on the image border.
 */
final class FaceImages {
    /** Grey difference from the background that makes a pixel foreground. */
    static final int FOREGROUND_DELTA = 40;

    private FaceImages() {
    }

    /** A found face: its box, the border background and the tilt of the foreground. */
    static final class Face {
        final int x;
        final int y;
        final int w;
        final int h;
        /** Median grey level of the image border. */
        final int background;
        /** Angle of the foreground's main axis from the vertical, in degrees. */
        final double roll;

        Face(int x, int y, int w, int h, int background, double roll) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.background = background;
            this.roll = roll;
        }

        boolean isForeground(int rgb) {
            return Math.abs(grey(rgb) - background) > FOREGROUND_DELTA;
        }
    }

    /** Decodes base64 image data; null when missing or not an image. */
    static BufferedImage decode(String base64) {
        if (base64 == null || base64.isEmpty()) {
            return null;
        }
        try {
            return ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    /** A copy of the image as plain RGB. */
    static BufferedImage toRgb(BufferedImage image) {
        BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return rgb;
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

    /**
     * Finds the face: the median grey level of a border band is the background; rows and columns
     * holding enough pixels that differ from it (so specks are ignored) bound the face, and the
     * second moments of those pixels give its tilt. Returns null when there is none.
     */
    static Face findFace(BufferedImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int band = Math.max(1, Math.min(w, h) / 32);
        int[] grey = new int[w * h];
        int[] hist = new int[256];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                grey[y * w + x] = grey(image.getRGB(x, y));
                if (x < band || y < band || x >= w - band || y >= h - band) {
                    hist[grey[y * w + x]]++;
                }
            }
        }
        int background = 0;
        int seen = hist[0];
        while (seen * 2 < 2 * band * (w + h - 2 * band)) {
            seen += hist[++background];
        }
        int[] rows = new int[h];
        int[] cols = new int[w];
        double[] m = new double[6];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (Math.abs(grey[y * w + x] - background) > FOREGROUND_DELTA) {
                    rows[y]++;
                    cols[x]++;
                    double[] terms = {1, x, y, (double) x * x, (double) y * y, (double) x * y};
                    for (int i = 0; i < 6; i++) {
                        m[i] += terms[i];
                    }
                }
            }
        }
        int[] ys = span(rows, Math.max(3, w / 40));
        int[] xs = span(cols, Math.max(3, h / 40));
        if (ys == null || xs == null) {
            return null;
        }
        double mxx = m[3] / m[0] - Math.pow(m[1] / m[0], 2);
        double myy = m[4] / m[0] - Math.pow(m[2] / m[0], 2);
        double mxy = m[5] / m[0] - m[1] / m[0] * m[2] / m[0];
        boolean round = Math.abs(myy - mxx) + Math.abs(mxy) <= 0.05 * (mxx + myy);
        double roll = round ? 0 : Math.toDegrees(0.5 * Math.atan2(-2 * mxy, myy - mxx));
        return new Face(xs[0], ys[0], xs[1] - xs[0] + 1, ys[1] - ys[0] + 1, background, roll);
    }

    /** First and last index whose count reaches min, or null. */
    private static int[] span(int[] counts, int min) {
        int first = -1;
        int last = -1;
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] >= min) {
                first = first < 0 ? i : first;
                last = i;
            }
        }
        return first < 0 ? null : new int[] {first, last};
    }

    /**
     * The face box grown around the face centre to width:height = ratio, as {x, y, w, h}; the face
     * takes about 60% of the height and at most 75% of the width.
     */
    static int[] cropRect(Face f, double ratio) {
        double h = f.h / 0.6;
        double w = h * ratio;
        if (w < f.w / 0.75) {
            w = f.w / 0.75;
            h = w / ratio;
        }
        double cx = f.x + f.w / 2.0;
        double cy = f.y + f.h / 2.0;
        return new int[] {(int) Math.round(cx - w / 2), (int) Math.round(cy - h / 2),
                Math.max(1, (int) Math.round(w)), Math.max(1, (int) Math.round(h))};
    }

    /** Cuts {x, y, w, h} out of the image; parts outside the image get padRgb. */
    static BufferedImage crop(BufferedImage image, int[] r, int padRgb) {
        BufferedImage out = new BufferedImage(r[2], r[3], BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < r[3]; y++) {
            for (int x = 0; x < r[2]; x++) {
                int sx = r[0] + x;
                int sy = r[1] + y;
                boolean inside = sx >= 0 && sy >= 0 && sx < image.getWidth() && sy < image.getHeight();
                out.setRGB(x, y, inside ? image.getRGB(sx, sy) : padRgb);
            }
        }
        return out;
    }

    static BufferedImage resize(BufferedImage image, int w, int h) {
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    /**
     * Similarity in [0, 1] of two faces: the inner part of each face box (without the corners
     * that show background) is scaled to 24x24 grey samples; 0.8 times their non-negative
     * correlation (1 when both are flat, 0 when one is) plus 0.2 times the closeness of their mean
     * levels, all times the ratio of the boxes' width-to-height ratios (smaller over larger).
     */
    static double similarity(BufferedImage a, Face fa, BufferedImage b, Face fb) {
        double[] va = samples(a, fa);
        double[] vb = samples(b, fb);
        double ma = 0;
        double mb = 0;
        for (int i = 0; i < va.length; i++) {
            ma += va[i] / va.length;
            mb += vb[i] / vb.length;
        }
        double sab = 0;
        double saa = 0;
        double sbb = 0;
        for (int i = 0; i < va.length; i++) {
            sab += (va[i] - ma) * (vb[i] - mb);
            saa += (va[i] - ma) * (va[i] - ma);
            sbb += (vb[i] - mb) * (vb[i] - mb);
        }
        boolean flatA = saa < 1e-3 * va.length;
        boolean flatB = sbb < 1e-3 * vb.length;
        double correlation = flatA || flatB ? (flatA && flatB ? 1 : 0) : Math.max(0, sab / Math.sqrt(saa * sbb));
        double shapeA = (double) fa.w / fa.h;
        double shapeB = (double) fb.w / fb.h;
        double shape = Math.min(shapeA, shapeB) / Math.max(shapeA, shapeB);
        return Math.min(1, shape * (0.8 * correlation + 0.2 * (1 - Math.abs(ma - mb) / 255)));
    }

    /** Grey levels of the inner 70% x 80% of the face box scaled to 24 x 24. */
    private static double[] samples(BufferedImage image, Face f) {
        int[] inner = {f.x + f.w * 15 / 100, f.y + f.h / 10, Math.max(1, f.w * 70 / 100), Math.max(1, f.h * 80 / 100)};
        BufferedImage small = resize(crop(image, inner, 0), 24, 24);
        double[] v = new double[24 * 24];
        for (int i = 0; i < v.length; i++) {
            v[i] = grey(small.getRGB(i % 24, i / 24));
        }
        return v;
    }
}
