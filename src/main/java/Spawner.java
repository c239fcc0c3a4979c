/**
 * Feeds new pegs into activeBase from a static queue of up to ten types. enqueue ignores types
 * once the queue is full, and dequeue shifts the rest forward. trySpawn starts a spawn only when
 * activeBase is idle, point 136 on its ring (64 after the modulo) falls exactly on a slot, and
 * that slot is empty. It then takes the queue head, plays sound 1 and sets spawning. advanceSpawn
 * then steps the peg through stages 1 to 10 of the STAGE tables and finally stores it in the slot
 * at point 127, counting it unless it is type 9.
 */
public final class Spawner {
    public static int[] queue;
    public static int queueSize;
    public static Base activeBase;
    public int extra;
    public static boolean spawning;
    public static Peg spawnedPeg;
    private static int spawnStage;
    private static final int[] STAGE_X = {56+10,54+10,52+10,50+10,48+10,46+10,44+10,42+10,
    40+10,38+10,36+10};

    private static final int[] STAGE_Y = {8,8,10,12,14,16,18,20,
    22,24,26};

    static {
        queue = new int[10];
        queueSize=0;
        spawning=false;
    }

    public Spawner() {
        this.extra=0;
    }

    public static void enqueue(int type) {
        if (queueSize<queue.length) {
            queue[queueSize++]=type;
        }
    }

    public static void dequeue() {
        queueSize--;
        if (queueSize>0) {
            for (int i=0;i<queueSize;i++) {
                queue[i]=queue[i+1];
            }
        } else {
            queueSize=0;
        }
    }

    public static void trySpawn() {
        int relOffset;
        spawning=false;
        if (activeBase.state==0) {
            if ((136-activeBase.offset)%72%9==0) {
                relOffset = (136-activeBase.offset)%72/9;
                if (activeBase.pegs[relOffset]==null) {
                    GameController.playSound(1);
                    spawnedPeg = new Peg(queue[0]);
                    dequeue();
                    spawnedPeg.x=72-3;
                    spawnedPeg.y=17-9;
                    spawning=true;
                    spawnStage=0;
                }
            }
        }
    }

    public static void advanceSpawn() {
        spawnStage++;
        // Past stage 10 the peg is placed.
        if (spawnStage>10) {
            placeSpawnedPeg();
        } else {
            spawnedPeg.x = STAGE_X[spawnStage];
            spawnedPeg.y = STAGE_Y[spawnStage];
        }
    }

    private static void placeSpawnedPeg() {
        int relOffset = (127-activeBase.offset)%72/9;
        activeBase.pegs[relOffset]=spawnedPeg;
        if (spawnedPeg.type!=9) activeBase.pegCount++;
        spawning=false;
    }

}
