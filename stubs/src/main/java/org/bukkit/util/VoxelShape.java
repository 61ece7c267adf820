// Stand-in for Bukkit's VoxelShape (Paper API), for running FRAC without a server.
package org.bukkit.util;

import java.util.List;

/** A block's shape as boxes relative to the block's corner. */
public class VoxelShape {
    private final List<BoundingBox> boxes;

    public VoxelShape(List<BoundingBox> boxes) {
        this.boxes = boxes;
    }

    /** True when any of the shape's boxes overlaps the given box, given relative to the block. */
    public boolean overlaps(BoundingBox other) {
        return boxes.stream().anyMatch(box -> box.overlaps(other));
    }
}
