/**
 * A list of text ids firstItem .. firstItem + itemCount - 1. Indices count from firstItem;
 * disabled items are neither drawn nor counted, and drawMenu shows visibleCount enabled items
 * from scrollTop.
 */
public final class Menu {

    public int itemCount;
    public int firstItem;
    public boolean[] disabled;
    public int selected;
    public int scrollTop;
    public int visibleCount;
    // set by GameCanvas.layoutMenu
    public int panelWidth;
    public int panelHeight;

    public Menu(int itemCount, int firstItem) {
        this.itemCount = itemCount;
        this.firstItem = firstItem;
        disabled = new boolean[itemCount];
        visibleCount = itemCount;
    }

    // Callers pass the disabled flag: true hides the item.
    public void setEnabled(int id, boolean flag) {
        disabled[id - firstItem] = flag;
        // An item shown again above the view is drawn at once.
        scrollTop = 0;
        scroll();
    }

    public void setSelected(int id) {
        selected = id - firstItem;
    }

    // Enabled items in the index range from..to, both included.
    public int countEnabled(int from, int to) {
        int count = 0;
        for (int i = from; i <= to; i++) {
            if (!disabled[i]) {
                count++;
            }
        }
        return count;
    }

    // Steps to the previous or next enabled item; the ends do not wrap.
    public void move(boolean up) {
        int step = up ? -1 : 1;
        for (int i = selected + step; i >= 0 && i < itemCount; i += step) {
            if (!disabled[i]) {
                selected = i;
                break;
            }
        }
        scroll();
    }

    // Puts the selection on the next enabled item below, else above; stays if none is enabled.
    public void refresh() {
        if (disabled[selected]) {
            int i = selected + 1;
            while (i < itemCount && disabled[i]) {
                i++;
            }
            if (i == itemCount) {
                i = selected - 1;
                while (i >= 0 && disabled[i]) {
                    i--;
                }
            }
            if (i >= 0) {
                selected = i;
            }
        }
        // The view starts from the first enabled item that fits with the selection.
        scrollTop = 0;
        scroll();
    }

    // Moves scrollTop so that the selection is among the enabled items drawn.
    private void scroll() {
        if (selected < scrollTop) {
            scrollTop = selected;
        }
        while (countEnabled(scrollTop, selected) > visibleCount) {
            scrollTop++;
        }
    }
}
