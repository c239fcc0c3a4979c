/**
 * Stores a peg's type, given at construction, and its drawn x,y position.
 */
public final class Peg {
    public int x;
    public int y;    
    public int type;

    public Peg(int type) {
        this.type=type;
    }
}
