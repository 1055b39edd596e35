/*
 * Converts JSON arrays from responses into a Rect and a Range2.
 */
package face.detection;

import android.graphics.Rect;

import app.face.Range2;

import org.json.JSONArray;
import org.json.JSONException;

final class JsonParsers {
    static Rect parseRect(JSONArray array) {
        // Expects [x, y, width, height]: [10, 20, 30, 40] gives Rect(10, 20, 40, 60), and any
        // other length gives null.
        if (array == null || array.length() != 4) return null;
        int left = array.optInt(0);
        int top = array.optInt(1);

        return new Rect(left, top,
                left +  array.optInt(2),
                top +  array.optInt(3)
        );
    }

    static Range2 parseRange(JSONArray array) {
        if (array == null || array.length() < 2) return null;
        double[] arr = new double[array.length()];
        for (int i = 0; i < array.length(); i++) {
            try {
                arr[i] = array.getDouble(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Every entry is passed on, not only the first two.
        return new Range2(arr);
    }
}
