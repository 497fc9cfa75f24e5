/*
 * Growable array list of objects. add appends and enlarges the backing array when it is full, and
 * each removal shifts later items down one slot. count is the live size, which callers read
 * directly and loop up to, so only add, remove, removeAt and clear may change it.
 */
package unnamed;

public final class NodeList {

    private Object[] items;
    private int growth;
    public int count;

    public NodeList() {
        this(32, 32);
    }

    /**
     * capacity may be 0; the first add then calls grow.
     */
    public NodeList(int capacity, int growth) {
        items = new Object[capacity];
        this.growth = growth;
    }

    public final Object get(int index) {
        return items[index];   
    }

    public final Object removeAt(int index) {
        Object item = items[index];
        for (int i = index + 1; i < count; i++) {
            items[i - 1] = items[i];
        }
        count -= 1;
        return item;
    }

    public final boolean remove(Object item) {
        boolean removed;
        int index = -1;
        //find the index of the item
        for (int i = 0; i < count; i++) {
            // Matching uses equals on the stored items, and only the first match is removed.
            if (items[i].equals(item)) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            removed = false;
        } else { //remove the item and shift down
            for (int i = index + 1; i < count; i++) {
                items[i - 1] = items[i];
            }
            count -= 1;
            removed = true;
        }
        return removed;
    }

    /**
     * Nulls the used slots so they hold no references; the array keeps its length.
     */
    public final void clear() {
        for (int i = 0; i < count; i++) {
            items[i] = null;
        }
        count = 0;
    }

    public final void add(Object item) {
        if (count >= items.length) {
            grow();
        }
        items[count] = item;
        count += 1;
    }

    private void grow() {
        int currentLength;
        // A growth of zero would give an array no larger, so the length gains one first: capacity
        // 0 with growth 0 grows to length 1.
        if ((currentLength = items.length) + growth == currentLength) {
            currentLength+=1;
        }
        Object[] nodes = new Object[currentLength + growth];
        System.arraycopy(items, 0, nodes, 0, count);
        items = nodes;
    }
}
