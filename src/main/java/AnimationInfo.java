/**
 * Plain holder for one animation's settings and its bounding box; fields hold whatever the caller
 * passes, with no checks.
 */
public final class AnimationInfo {
    private int count;
    private int index;
    private int stride;
    private int kind;
    private int left;
    private int top;
    private int right;
    private int bottom;
    private int delay;
    private boolean looping;
    private String label;

    /**
     * Note the mismatch: the "value" argument is stored as the stride, and count and index come
     * after the looping flag.
     */
    public final void setAll(final int kind, final int value, final int delay, final boolean looping,
                             final int count, final int index, final String label) {
        this.kind = kind;
        this.stride = value;
        this.delay = delay;
        this.looping = looping;
        this.count = count;
        this.index = index;
        this.label = label;
    }

    public final void setBounds(final int left, final int top, final int right, final int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public final int getCount() {
        return this.count;
    }

    public final int getKind() {
        return this.kind;
    }

    public final int getStride() {
        return this.stride;
    }

    public final int getDelay() {
        return this.delay;
    }

    public final boolean isLooping() {
        return this.looping;
    }

    public final int getIndex() {
        return this.index;
    }

    public final String getLabel() {
        return this.label;
    }


    /**
     * Side order is 0 left, 1 top, 2 right, 3 bottom; any other side yields 0 rather than
     * throwing.
     */
    public final int getBound(final int side) {
        return side == 0 ? this.left : (side == 1 ? this.top : (side == 2 ? this.right : (side == 3 ? this.bottom : 0)));
    }
}
