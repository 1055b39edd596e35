/*
 * Reads a text mesh asset with v, vn and f lines and flattens it into triangle lists. vertices
 * holds positions divided by 50 and normals holds unscaled normals, three floats per triangle
 * corner. Parsing first collects positions, normals and face-corner strings, storing every face as
 * a group of four corners. Two later passes expand each group into the triangles (0,1,2) and
 * (0,2,3) and look up its indices in the collected lists. An unreadable asset leaves all lists
 * empty and both arrays with length 0.
 */
package face.detection;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

public class ObjModelLoader {
    public final float[] normals;
    public final float[] vertices;

    /**
     * Tokens must be separated by single spaces, because split(" ") turns doubled spaces into
     * empty tokens. Each face corner must hold at least three slash fields, with the vertex index
     * first and the normal index third, e.g. "5/2/7" or "5//7".
     */
    public ObjModelLoader(Context context, String fullPath) {
        Vector<Float> tempV = new Vector<Float>();
        Vector<Float> tempN = new Vector<Float>();

        Vector<String> faceV = new Vector<String>();

        BufferedReader br = null;
        String sCurrentLine;

        try {
            InputStream inputStream = context.getAssets().open(fullPath);
            InputStreamReader inputReader = new InputStreamReader(inputStream);
            br = new BufferedReader(inputReader);

            while ((sCurrentLine = br.readLine()) != null) {
                // read vertex, normal and face lines
                String[] tokens = sCurrentLine.split(" ");

                if (tokens[0].equals("v")) {
                    tempV.add(Float.valueOf(tokens[1]));
                    tempV.add(Float.valueOf(tokens[2]));
                    tempV.add(Float.valueOf(tokens[3]));
                } else if (tokens[0].equals("vn")) {
                    tempN.add(Float.valueOf(tokens[1]));
                    tempN.add(Float.valueOf(tokens[2]));
                    tempN.add(Float.valueOf(tokens[3]));
                } else if (tokens[0].equals("f")) {
                    // More than five tokens means a face with five or more corners, which
                    // addFaceIndices splits into four-corner groups.
                    if (tokens.length > 5) {
                        addFaceIndices(tokens, faceV);
                    } else {
                        faceV.add(tokens[1]);
                        faceV.add(tokens[2]);
                        faceV.add(tokens[3]);
                        // a triangle repeats its last vertex, so its second triangle is empty
                        faceV.add(tokens.length > 4 ? tokens[4] : tokens[3]);
                    }
                }
            }
        } catch (IOException e) {
            // whatever was parsed before the failure is kept
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ex) {
                    // ignore close failure
                }
            }
        }

        // numVertices counts corner strings, four per group.
        int numVertices = faceV.size();

        // Each four-corner group yields two triangles of three corners with three floats each, 18
        // floats in all, so normals is exactly (numVertices/4)*18 long.
        normals = new float[((numVertices / 4) * 9) * 2];
        vertices = new float[((numVertices / 3) * 9) * 2];

        int ip = 0;
        int i = 0;

        // fill vertex array
        while (i < faceV.size() && (i + 3) <= faceV.size()) {
            String[] p0 = faceV.get(i++).split("/");
            String[] p1 = faceV.get(i++).split("/");
            String[] p2 = faceV.get(i++).split("/");
            String[] p3 = faceV.get(i++).split("/");

            // Indices in the file start at 1: index 5 becomes offset (5-1)*3 = 12, the x of the
            // fifth position in tempV. Short.valueOf limits indices to 32767 and throws on
            // non-numeric text.
            int np0 = (Short.valueOf(p0[0]) - 1) * 3;
            int np1 = (Short.valueOf(p1[0]) - 1) * 3;
            int np2 = (Short.valueOf(p2[0]) - 1) * 3;
            int np3 = (Short.valueOf(p3[0]) - 1) * 3;

            // first triangle
            ip = fillVertices(ip, np0, tempV);
            ip = fillVertices(ip, np1, tempV);
            ip = fillVertices(ip, np2, tempV);

            // second triangle
            ip = fillVertices(ip, np0, tempV);
            ip = fillVertices(ip, np2, tempV);
            ip = fillVertices(ip, np3, tempV);
        }

        // The second pass walks the same groups and reads the third slash field as the normal
        // index, so the normals line up one to one with the vertices.
        ip = 0;
        i = 0;

        // fill normal array
        while (i < faceV.size()) {
            String[] p0 = faceV.get(i++).split("/");
            String[] p1 = faceV.get(i++).split("/");
            String[] p2 = faceV.get(i++).split("/");
            String[] p3 = faceV.get(i++).split("/");

            int np0 = (Short.valueOf(p0[2]) - 1) * 3;
            int np1 = (Short.valueOf(p1[2]) - 1) * 3;
            int np2 = (Short.valueOf(p2[2]) - 1) * 3;
            int np3 = (Short.valueOf(p3[2]) - 1) * 3;

            // first triangle
            ip = fillNormals(ip, np0, tempN);
            ip = fillNormals(ip, np1, tempN);
            ip = fillNormals(ip, np2, tempN);

            // second triangle
            ip = fillNormals(ip, np0, tempN);
            ip = fillNormals(ip, np2, tempN);
            ip = fillNormals(ip, np3, tempN);
        }
    }

    /**
     * Copies one normal unscaled and returns the next write offset.
     */
    private int fillNormals(int ip, int i, Vector<Float> tempN) {
        normals[ip++] = tempN.get(i++);
        normals[ip++] = tempN.get(i++);
        normals[ip++] = tempN.get(i);
        return ip;
    }

    /**
     * Each step at i adds the groups (t1, t[i], t[i+1], t[i+2]) and (t2, t[i+1], t[i+2], t[i+3]),
     * and the loop runs while i+3 is below the token count. For the five-corner face "f a b c d e"
     * (length 6), only i=2 runs, adding (a,b,c,d) and (b,c,d,e).
     */
    private void addFaceIndices(String[] tokens, Vector<String> faceV) {
        int over = tokens.length;
        int i = 2;

        while ((i + 1 + 2) < over) {
            faceV.add(tokens[1]);

            faceV.add(tokens[i++]);

            faceV.add(tokens[i]);
            faceV.add(tokens[i + 1]);

            faceV.add(tokens[2]);
            faceV.add(tokens[i]);
            faceV.add(tokens[i + 1]);

            faceV.add(tokens[i + 2]);
        }
    }

    /**
     * Copies one position scaled down by 50, so a coordinate of 100 becomes 2.0, and returns the
     * next write offset; i is the position's offset in tempV.
     */
    private int fillVertices(int ip, int i, Vector<Float> tempV) {
        vertices[ip++] = tempV.get(i++) / 50.0F;
        vertices[ip++] = tempV.get(i++) / 50.0F;
        vertices[ip++] = tempV.get(i) / 50.0F;
        return ip;
    }
}
