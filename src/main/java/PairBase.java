/**
 * Extends Base to hold up to two launch pegs. In state 1, advance moves the last-added peg ten
 * steps along the SPREAD/TAPER line, then three pixels right per tick. Once two pegs have
 * finished, equal types or the pairs 0-1, 1-2, 2-3 and 3-0 merge into the first peg (giving types
 * 4 to 7 for the pairs), and piece 4's negated baseValue becomes its targetValue, with controller
 * state 11. A type 9 in any other pair makes the merged peg type 9, and other pairs stay as they
 * are. slide waits until nextBase's slot at point 99 is free, animates the front peg, then places
 * it at point 90.
 */
public final class PairBase extends Base {
    public Peg[] launchPegs;
    private int moveCount;
        
    public PairBase(int x,int y,int spin) {
        super(x,y,spin);
        launchPegs = new Peg[2];
    }

    public void advance() {
        switch (this.state) {
            case 1:
                this.state = 0;
                switch (this.pegCount) {
                    case 1:
                        this.offset++;
                        if (this.offset<10) {
                            this.launchPegs[0].x = this.x+TAPER[9-this.offset];
                            this.launchPegs[0].y = this.y-SPREAD[9-this.offset];
                            this.state = 1;
                        } else if (this.offset<11+10) {
                            this.launchPegs[0].x += 3;
                            this.state = 1;
                        }
                        break;
                    case 2:
                        this.moveCount++;
                        if (this.moveCount<10) {
                            this.launchPegs[1].x = this.x+TAPER[9-this.moveCount];
                            this.launchPegs[1].y = this.y-SPREAD[9-this.moveCount];
                            this.state = 1;
                        } else if (this.moveCount<7+10) {
                            this.launchPegs[1].x += 3;
                            this.state = 1;
                        }
                    default:
                        break;
                }
                if (this.state==0&&this.pegCount==2) {
                    if (this.launchPegs[0].type==this.launchPegs[1].type) {
                        GameController.pieces[4].targetValue = -GameController.pieces[4].baseValue;
                        GameController.state=11;
                        GameController.playSound(0);
                    } else if (this.launchPegs[0].type==9||this.launchPegs[1].type==9) {
                        GameController.playSound(6);
                        this.launchPegs[0].type = 9;
                    } else if ((this.launchPegs[0].type==0&&this.launchPegs[1].type==1)||
                    (this.launchPegs[0].type==1&&this.launchPegs[1].type==0)) {
                        GameController.pieces[4].targetValue = -GameController.pieces[4].baseValue;
                        GameController.state=11;
                        GameController.playSound(0);
                        this.launchPegs[0].type=4;
                    } else if ((this.launchPegs[0].type==1&&this.launchPegs[1].type==2)||
                    (this.launchPegs[0].type==2&&this.launchPegs[1].type==1)) {
                        GameController.pieces[4].targetValue = -GameController.pieces[4].baseValue;
                        GameController.state=11;
                        GameController.playSound(0);
                        this.launchPegs[0].type=5;
                    } else if ((this.launchPegs[0].type==2&&this.launchPegs[1].type==3)||
                    (this.launchPegs[0].type==3&&this.launchPegs[1].type==2)) {
                        GameController.pieces[4].targetValue = -GameController.pieces[4].baseValue;
                        GameController.state=11;
                        GameController.playSound(0);
                        this.launchPegs[0].type=6;
                    } else if ((this.launchPegs[0].type==3&&this.launchPegs[1].type==0)||
                    (this.launchPegs[0].type==0&&this.launchPegs[1].type==3)) {
                        GameController.pieces[4].targetValue = -GameController.pieces[4].baseValue;
                        GameController.state=11;
                        GameController.playSound(0);
                        this.launchPegs[0].type=7;
                    } else {
                        // no matching combination: both pegs stay
                        break;
                    }
                    this.launchPegs[1] = null;
                    this.pegCount--;
                    this.moveCount = 0;
                }
                break;
            default:
                break;
        }
    }

    public void slide() {
        int relOffset;
        switch (this.state) {
            case 0:
                if (this.nextBase.state==0&&(99-this.nextBase.offset)%72%9==0) {
                    relOffset = (99-this.nextBase.offset)%72/9;
                    if (this.nextBase.pegs[relOffset]==null) {
                        this.state = 3;
                        this.offset=0;
                        this.moveCount=0;
                    }
                }
                break;
            case 3:
                if (this.offset>9) {
                    this.offset=0;
                    this.state=0;
                    placeFrontPeg();
                } else {
                    this.launchPegs[0].x = this.x+73-TAPER[this.offset];
                    this.launchPegs[0].y = this.y-SPREAD[this.offset];
                    if (this.pegCount>1) {
                        if (this.offset<5) this.launchPegs[1].x = this.launchPegs[0].x-10-2;
                    }
                    this.offset++;
                }
                break;
            default:
                break;
        }
    }

    private void placeFrontPeg() {
        int relOffset = (90-this.nextBase.offset)%72/9;
        this.nextBase.pegs[relOffset] = this.launchPegs[0];
        if (this.launchPegs[0].type!=9) this.nextBase.pegCount++;
        this.pegCount--;
        if (this.pegCount==0) {
            this.launchPegs[0]=null;
        } else {
            this.launchPegs[0]=this.launchPegs[1];
            this.launchPegs[1]=null;
        }
        state=0;
    }
}
