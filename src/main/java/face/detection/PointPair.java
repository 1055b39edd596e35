/*
 * Plain data holder for two public Point fields.
 */
package face.detection;

import android.graphics.Point;

public class PointPair {
    public Point topLeft;
    public Point bottomRight;
}
