package at.grid.themisandroid.util.themis;

import android.graphics.PointF;

import at.grid.cms.storage.DataRecord;
import at.grid.gui.Point;

import java.util.ArrayList;
import java.util.List;

public class ListUtils {

    /**
     * The position of the record whose "meta_id" is id, for a spinner selection. An id that is not
     * in the list gives 0, the first entry.
     */
    public static int getPositionOfDataRecord(List<DataRecord> records, long id) {
        if (records != null) {
            for (int i = 0; i < records.size(); i++) {
                Long recordId = records.get(i).getLong("meta_id");
                if (recordId != null && recordId == id) {
                    return i;
                }
            }
        }
        return 0;
    }

    public static List<PointF> getPointListAsPointFList(ArrayList<Point> points) {
        List<PointF> pointFs = new ArrayList<>();
        if (points != null) {
            for (Point point : points) {
                pointFs.add(new PointF((float) point.getX(), (float) point.getY()));
            }
        }
        return pointFs;
    }
}
