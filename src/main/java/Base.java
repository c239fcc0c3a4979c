/*
 * Rotates up to eight pegs around a base center, hands them to a linked nextBase, and shrinks them
 * into the center when the base collapses. Each tick, advance places every peg on the shared
 * circle tables at its slot angle. It bends pegs near the side facing nextBase outward along a
 * straight bridge, and calls movePeg when a peg reaches the exit point. movePeg moves, swaps or
 * destroys pegs between the two bases and keeps both pegCount fields in step. updateFlyingPegs
 * separately drifts type 9 pegs downward and drops them once they pass fixed bounds.
 */
import java.util.Random;

public class Base {
    /**
     * Eight slots, each 9 curve steps after the previous one, so the ring covers all 72 steps of
     * CURVE_X and CURVE_Y.
     */
    public Peg[] pegs;
    public Base nextBase;
    public int x;
    public int y;
    /**
     * Rotation of slot 0 in curve steps; advance reads it modulo 72 but never changes it.
     */
    public int offset;
    public int spin;
    /**
     * Set by movePeg on both bases so that each advance call makes at most one hand-over.
     */
    public boolean moved;
    /**
     * 0 is idle, and only then does movePeg accept pegs into this base; 2 runs the collapse in
     * advance.
     */
    public int state;
    /**
     * Counts down only in state 2 and is reset to 10 when the collapse ends.
     */
    public int timer;
    public int baseValue;
    public int targetValue;
    /**
     * 72 points on a circle of radius 25 in 5-degree steps: index 0 is (25,0), 18 is (0,25), 36 is
     * (-25,0) and 54 is (0,-25).
     */
    public static final int[] CURVE_X = {25,25,25,24,24,23,22,21,
    19,18,16,14,12,10,8,6,
    4,2,0,-2,-4,-6,-8,-10,
    -12,-14,-16,-18,-19,-21,-22,-23,
    -24,-24,-25,-25,-25,-25,-25,-24,
    -24,-23,-22,-21,-19,-18,-16,-14,
    -12,-10,-8,-6,-4,-2,0,2,
    4,6,8,10,12,14,16,18,
    19,21,22,23,24,24,25,25};

    public static final int[] CURVE_Y = {0,2,4,6,8,10,12,14,
    16,18,19,21,22,23,24,24,
    25,25,25,25,25,24,24,23,
    22,21,19,18,16,14,12,10,
    8,6,4,2,0,-2,-4,-6,
    -8,-10,-12,-14,-16,-18,-19,-21,
    -22,-23,-24,-24,-25,-25,-25,-25,
    -25,-24,-24,-23,-22,-21,-19,-18,
    -16,-14,-12,-10,-8,-6,-4,-2};

    /**
     * Paired entry by entry with TAPER, every pair sums to 36 (18+18 up to 36+0), so the points
     * run in a straight line from the diagonal (18,18) out to 36 on the axis.
     */
    public static final int[] SPREAD = {18,20,22,24,26,28,30,32,
    34,36};

    public static final int[] TAPER = {18,16,14,12,10,8,6,4,
    2,0};

    /**
     * On a plain base this counts only pegs whose type is not 9; movePeg and the spawners adjust
     * it as pegs arrive and leave.
     */
    public int pegCount;

    private static Random random = new Random();
    
    public Base(int x,int y,int spin) {
        this.pegs = new Peg[8];
        this.moved = false;
        this.state = 0;
        this.timer = 10;
        this.x = x;
        this.y = y;
        this.spin = spin;

    }

    public void advance() {
        // In the collapse, pegs are drawn at timer/10 of their radius (9/10, then 8/10 and so on),
        // removed when timer reaches 2, and the base goes idle again at -5.
        if (this.state==2) {
            this.timer--;
            if (this.timer==2) {
                for (int i=0;i<8;i++) {
                    pegs[i]=null;
                }
            } else if (this.timer<=-5) {
                this.state=0;
                // If baseValue never reached targetValue, it is marked -1 and the controller state
                // is set to 11.
                if (this.baseValue!=this.targetValue) {
                    this.baseValue=-1;
                    GameController.state=11;
                }
                this.timer=10;
                GameCanvas.redraw=true;
            }
        }
        for (int i=0;i<8;i++) {
            if (this.pegs[i]!=null) {
                Peg thisPeg = this.pegs[i];
                // For example, with offset 5, slot 3 sits at (5+27)%72 = 32.
                int pegOffset = (this.offset+(i*9))%72;
                if (this.state==2) {
                    thisPeg.x = this.x+(CURVE_X[pegOffset]*this.timer)/10;
                    thisPeg.y = this.y+(CURVE_Y[pegOffset]*this.timer)/10;
                } else {
                    thisPeg.x = this.x+CURVE_X[pegOffset];
                    thisPeg.y = this.y+CURVE_Y[pegOffset];
                }
                if (this.nextBase!=null) {
                    // Checked in order: right, below, left, otherwise above. Each branch moves the
                    // ten steps on either side of the facing point onto the SPREAD/TAPER line;
                    // toward the right, pegOffset 0 goes to (x+36,y), 9 to (x+18,y+18) and 63 to
                    // (x+18,y-18).
                    if (this.nextBase.x>this.x) {
                        if (pegOffset<8+2) {
                            thisPeg.x = this.x+SPREAD[(8+1)-pegOffset];
                            thisPeg.y = this.y+TAPER[(8+1)-pegOffset];
                        } else if (pegOffset>62) {
                            thisPeg.x = this.x+SPREAD[pegOffset-63];
                            thisPeg.y = this.y-TAPER[pegOffset-63];
                        }
                        // A peg at the facing point goes to the opposite point on nextBase: right
                        // 0 to 36, bottom 18 to 54, left 36 to 0, top 54 to 18.
                        if (pegOffset==0&&!this.moved) movePeg(i,9*4);
                    } else if (this.nextBase.y>this.y) {
                        if (pegOffset>=(9*2)&&pegOffset<(9*3)+1) {
                            thisPeg.x = this.x-TAPER[((9*3)-pegOffset)];
                            thisPeg.y = this.y+SPREAD[((9*3)-pegOffset)];
                        } else if (pegOffset<=(9*2)&&pegOffset>9-1) {
                            thisPeg.x = this.x+TAPER[pegOffset-9];
                            thisPeg.y = this.y+SPREAD[pegOffset-9];
                        }
                        if (pegOffset==9*2&&!this.moved) movePeg(i,9*6);
                    } else if (this.nextBase.x<this.x) {
                        if (pegOffset>=(9*4)&&pegOffset<(9*5)+1) {
                            thisPeg.x = this.x-SPREAD[((9*5)-pegOffset)];
                            thisPeg.y = this.y-TAPER[((9*5)-pegOffset)];
                        } else if (pegOffset<=(9*4)&&pegOffset>(9*3)-1) {
                            thisPeg.x = this.x-SPREAD[pegOffset-(9*3)];
                            thisPeg.y = this.y+TAPER[pegOffset-(9*3)];
                        }
                        if (pegOffset==9*4&&!this.moved) movePeg(i,0);
                    } else {
                        if (pegOffset>=(9*6)&&pegOffset<(9*7)+1) {
                            thisPeg.x = this.x+TAPER[((9*7)-pegOffset)];
                            thisPeg.y = this.y-SPREAD[((9*7)-pegOffset)];
                        } else if (pegOffset<=(9*6)&&pegOffset>(9*5)-1) {
                            thisPeg.x = this.x-TAPER[pegOffset-(9*5)];
                            thisPeg.y = this.y-SPREAD[pegOffset-(9*5)];
                        }
                        if (pegOffset==9*6&&!this.moved) movePeg(i,9*2);
                    }
                }
            }
        }
        // A base flagged by a neighbour's movePeg therefore skips its own hand-over for exactly
        // one advance call.
        this.moved = false;
    }

    public boolean updateFlyingPegs() {
        boolean activePeg = false;
        for (int i=0;i<8;i++) {
            if (this.pegs[i]!=null&&this.pegs[i].type==9) {
                // Java's % keeps the sign of the dividend, so dx ranges from -2 to 2 and dy from 1
                // to 3.
                int dx = random.nextInt()%3;
                int dy = (random.nextInt()%2)+2;
                activePeg=true;
                this.pegs[i].y+=dy;
                this.pegs[i].x+=dx;
                if (this.pegs[i].y>204+4||this.pegs[i].x<-2) {
                    this.pegs[i]=null;
                }
            }
        }
        // True if any type 9 peg was stepped in this call, including one just removed.
        return activePeg;
    }

    /**
     * slot is the index in pegs, and point is the point on nextBase that receives the
     * peg. Only an idle nextBase takes pegs.
     */
    private void movePeg(int slot, int point) {
        int relOffset;
        // If nextBase is busy nothing changes and moved stays false, so the peg keeps circling and
        // is retried when it next reaches the facing point.
        if (this.nextBase.state==0) {
            Peg movingPeg = pegs[slot];
            // The extra piece takes at most two pegs, only from bases of positive spin, and state
            // 1 starts its launch.
            if (this.nextBase==GameController.extraPiece) {
                if (spin>0&&GameController.extraPiece.pegCount<2) {
                    GameController.extraPiece.launchPegs[GameController.extraPiece.pegCount]=movingPeg;
                    GameController.extraPiece.pegCount++;
                    GameController.extraPiece.state=1;
                    if (movingPeg.type!=9) this.pegCount--;
                    this.pegs[slot]=null;
                }
            } else {
                // For example, point 36 with nextBase.offset 9 gives slot (27+72)%72/9 = 3.
                relOffset = (point-this.nextBase.offset+72)%72;
                relOffset/=9;
                // Empty target: the peg moves, and for a peg whose type is not 9 the count moves
                // with it.
                if (this.nextBase.pegs[relOffset]==null) {
                    if (movingPeg.type!=9) {
                        this.pegCount--;
                        this.nextBase.pegCount++;
                    }
                    this.pegs[slot]=null;
                } else if (this.pegs[slot].type==9&&this.nextBase.pegs[relOffset].type!=9) {
                    this.nextBase.pegs[relOffset]=null;
                    this.nextBase.pegCount--;
                    GameController.playSound(6);
                } else if (this.nextBase.pegs[relOffset].type==9&&this.pegs[slot].type!=9) {
                    movingPeg=null;
                    this.pegCount--;
                    GameController.playSound(6);
                }
                // In every other case the two pegs trade places, and the counts stay unchanged.
                this.pegs[slot]=this.nextBase.pegs[relOffset];
                this.nextBase.pegs[relOffset]=movingPeg;
                this.moved=true;
                this.nextBase.moved=true;
            }
        }
    }


}
