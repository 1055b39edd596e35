/*
 * Plain data holder for a list of point pairs with a width and height.
 */
package face.detection;

import java.util.List;

public class FaceGeometry {
    public List<PointPair> points;
    public int width;
    public int height;
}
