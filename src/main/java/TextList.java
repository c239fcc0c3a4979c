/**
 * Holds its own copy of the item array and a cursor that starts at 0.
 */
public final class TextList {
    public String[] items;
    public int cursor;

    public TextList(String[] items) {
        this();
        this.items = new String[items.length];
        System.arraycopy(items,0,this.items,0,items.length);
    }

    public TextList() {
        this.cursor=0;
    }
}
