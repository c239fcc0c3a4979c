/*
 * Runs a puzzle game from one background thread: it reads 49 level rows from a resource and saved
 * progress from a record store, then every 60 ms handles the current key through handleInput and
 * advances whatever the static state number selects before asking the GameCanvas to repaint.
 * States are plain integers, with 22 loading, 0 and 1 the title and main menu, 3 a slide into
 * nextState, 5 a one-step menu scroll, 13 and 9 world and level menus, 2 and 11 play, 7 and 8 the
 * clear sequence, 10 pause, 12 options and 17 reset confirmation. Many fields are public statics
 * shared with the canvas and piece classes. loadGameData and saveProgress keep one record whose
 * byte layout must match in both.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

public final class GameController
  implements Runnable
{
  /**
   * Indices 0 to 3 are the play pieces on a 2x2 grid; startLevel also builds index 4 above the
   * grid, in state 1, as the piece the spawner slot links to.
   */
  public static Base[] pieces = new Base[5];
  public static PairBase extraPiece;
  /**
   * Holds the peg count of the latest cleared piece while it stays below 8; once it reaches 8, or
   * 9 on level code 34, clearing stops changing carry and score, and goals test it.
   */
  private static int carry;
  /**
   * -1 means nothing linked; 0 to 3 name the piece pairs, 4 the spawner and 5 or 6 the extra
   * piece's advance and slide moves.
   */
  public static int selectedSlot=-1;
  public static int score;
  /**
   * Set only when a slide transition lands in state 2.
   */
  public static long startTime;
  
  public static GameCanvas screen;
  private static Rotobotix7650 midlet; 
  private static Random random;
  
  private static boolean stopped;
  /**
   * Each row starts with 4 base-value digits and 32 peg digits, 8 per piece, followed from index
   * 36 by ';'-separated fields that loadLevel splits.
   */
  private static char[][] levelData = new char[49][];
  /**
   * Digits of the row's first field; randomDigit picks from them to refill the spawner queue.
   */
  private static char[] randomDigits;
  /**
   * Digit characters that index completedFlags; each must be earned before the level unlocks.
   */
  public static char[] requiredFlags;
  public static char[] goalText;
  /**
   * A value below zero means clearing this level sets no flag.
   */
  public static int flagIndex;
  /**
   * Bits select features: bit 0, or any code above 16, enables the spawner; bit 1 the extra piece;
   * for codes below 20 bit 2 and bit 4 pick the goal.
   */
  public static int levelCode;
  public static int currentLevel;
  /**
   * Becomes true on a tick with no key; branches clear it once a press is consumed, so that press
   * acts once, while branches that leave it set act on every tick the key is held.
   */
  private boolean inputPending;
  /**
   * The state that scrolls and message screens go back to when they end.
   */
  public static int returnState;
  public static int nextState;
  /**
   * Animation counter whose meaning depends on the state; -1 makes the first state 22 tick load
   * the game data.
   */
  public static int frameCounter;
  /**
   * 0 title menu, 1 options, 2 pause, 3 and 4 only cursors for the world and level menus, 5 reset
   * confirmation.
   */
  public static TextList[] menus = new TextList[6];
  /**
   * +1 or -1, sign for slide transitions and menu scrolls.
   */
  public static int direction;
  public static int completedCount;
  public static boolean[] completedFlags = new boolean[9];
  /**
   * Bit 0 marks a completed level, bit 1 an unlocked one.
   */
  public static byte[] levelProgress = new byte[49];
  /**
   * -1 means no time; while entry 0 is negative, slides into the world or level menu on cursor 0
   * divert to states 18 and 19.
   */
  public static int[] bestTimes = new int[49];
  public static boolean tooltipsOn = true;
  public static boolean movieUnlocked = false;
  public static boolean soundOn = true;
  public static int state;
  
  /**
   * State 22 with frameCounter -1 makes run's first tick call loadGameData before anything else.
   */
  public GameController(Rotobotix7650 midlet, GameCanvas screen)
  {
    state = 22;
    frameCounter = -1;
    
    GameController.midlet = midlet;
    GameController.screen = screen;
    
    random = new Random();
  }
 
  /**
   * Builds all menus and resets progress to defaults, then overwrites them from the saved record;
   * when no record can be read it writes one from the defaults, and it finally relabels menus to
   * match the settings and recomputes unlocks.
   */
  private void loadGameData()
  {
    try
    {
      // The resource holds 49 UTF strings; if reading fails the error is printed and unread rows
      // stay null.
      InputStream inputStream = getClass().getResourceAsStream("d.dat");
      DataInputStream dataInput = new DataInputStream(inputStream);
      

      for (int i = 0; i < 49; i++) {
        levelData[i] = dataInput.readUTF().toCharArray();
      }
      dataInput.close();
    }
    catch (Exception e)
    {
      System.out.println(e.toString());
    }
    
    SoundBank.loadSounds();
    
    String[][] menuTexts = { { "start", "MENU", "EXIT" }, { " ", "back", "about", "sound off", "reset game", " " }, 
      { " ", "back to game", "restart", "give up", "sound off", "tooltips off", "exit" }, 
      { "are you sureJ", "this will erase", "all completed", "levelsJ timesj", "no", "yes" } };
      

    // Builds menus 2, 1 and 0 from the first three text lists.
    for (int i = 3; --i >= 0; 
        menus[i] = new TextList(menuTexts[i])) {}
    


    // Menus 3 and 4 get empty lists; only their cursors are used.
    for (int i = 3; i < 5; i++) {
      menus[i] = new TextList();
    }
    // The confirmation texts sit at index 3 of menuTexts but belong to menu 5.
    menus[5] = new TextList(menuTexts[3]);
    int i;
    // Defaults are set first so a missing or unreadable record still leaves a blank progress
    // state.
    for (i = this.completedFlags.length; --i >= 0; 
        
        this.completedFlags[i] = false) {}
    



    for (i = 49; --i >= 0; 
        
        this.levelProgress[i] = 0)
    {
      this.bestTimes[i] = -1;
    }
    
    RecordStore recordStore = null;
    try
    {
      recordStore = RecordStore.openRecordStore("rotobotix_data", false);
      

      // Record 1 is the only record; the buffer is sized from it and filled by getRecord before
      // the stream reads it.
      byte[] data = new byte[recordStore.getRecordSize(1)];
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
      DataInputStream dataStream = new DataInputStream(byteStream);
      
      recordStore.getRecord(1, data, 0);
      

      // The read order, each array from its highest index down and then three booleans, must
      // mirror saveProgress exactly.
      i = 49;
      for (; --i >= 0; this.bestTimes[i] = dataStream.readInt()) {}
      i = this.completedFlags.length;
      for (; --i >= 0; this.completedFlags[i] = dataStream.readBoolean()) {}
      i = 49;
      for (; --i >= 0; this.levelProgress[i] = dataStream.readByte()) {}
      soundOn = dataStream.readBoolean();
      tooltipsOn = dataStream.readBoolean();
      movieUnlocked = dataStream.readBoolean();
      dataStream.close();
      byteStream.close();
      recordStore.closeRecordStore();
    }
    catch (Exception e)
    {
      // no saved data yet: create it, and report when that fails too
      if (!saveProgress()) {
        // nextState 21 is set only when even a fresh record cannot be written.
        playSound(4);
        nextState = 21;
      }
      try {
        recordStore.closeRecordStore();
      }
      catch (Exception ignored)
      {
      }
    }
    // Menus are built with the "sound off" and "tooltips off" labels, so only disabled settings
    // need relabelling.
    if (!soundOn)
    {
      menus[1].items[3] = "sound on";
      menus[2].items[4] = "sound on";
    }
    if (!tooltipsOn) {
      menus[2].items[5] = "tooltips on";
    }
    // Recomputes unlock bits and completedCount from the loaded flags.
    refreshProgress();
  }
  
  /**
   * Serializes best times, completion flags, progress bytes and the three settings into one byte
   * array and stores it as record 1, creating the store when absent; returns true on success and
   * false after any exception.
   */
  public boolean saveProgress()
  {
    RecordStore recordStore = null;
    try
    {
      recordStore = RecordStore.openRecordStore("rotobotix_data", true);
      

      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream dataStream = new DataOutputStream(byteStream);
      
      int i;
      // Each array is written from its highest index down, the order loadGameData reads it back
      // in.
      for (i = 49; --i >= 0; dataStream.writeInt(this.bestTimes[i])) {}
      i = this.completedFlags.length;
      for (; --i >= 0; dataStream.writeBoolean(this.completedFlags[i])) {}
      i = 49;
      for (; --i >= 0; dataStream.writeByte(this.levelProgress[i])) {}
      dataStream.writeBoolean(soundOn);
      dataStream.writeBoolean(tooltipsOn);
      dataStream.writeBoolean(movieUnlocked);
      byte[] data = byteStream.toByteArray();
      // A new store gets its first record through addRecord; later saves overwrite record 1.
      if (recordStore.getNumRecords() == 0) {
        recordStore.addRecord(data, 0, data.length);
      }
      else {
        recordStore.setRecord(1, data, 0, data.length);
      }
      dataStream.close();
      byteStream.close();
      recordStore.closeRecordStore();return true;
    }
    catch (Exception e)
    {
      System.out.print("Error writing record store:" + e.toString());
      try {
        // recordStore is still null when openRecordStore itself failed
        recordStore.closeRecordStore();
      }
      catch (Exception ignored)
      {
      }
    }
    return false;
  }
  

  /**
   * Loads every level through loadLevel to check its required flags, so afterwards the level
   * statics describe level 0 and callers reload their current level. A level with no requirements,
   * or with every listed flag earned, gets bit 1 set; otherwise % 2 keeps only bit 0, so a value
   * of 3 with a missing flag becomes 1. completedCount counts levels with bit 0 set.
   */
  private void refreshProgress()
  {
    this.completedCount = 0;
    int i = 49;
    for (; --i >= 0;)
    {
      loadLevel(i);
      if (requiredFlags.length != 0)
      {
        // the level is open only when every flag it requires has been earned
        boolean allEarned = true;
        int k = requiredFlags.length;
        for (; --k >= 0;)
        {
          // Flag digits must lie in 0 to 8, the range of completedFlags.
          if (!this.completedFlags[(requiredFlags[k] - '0')]) {
            allEarned = false;
          }
        }
        if (allEarned) {
          this.levelProgress[i] = ((byte)(this.levelProgress[i] | 0x2));
        }
        else {
          this.levelProgress[i] = ((byte)(this.levelProgress[i] % 2));
        }
      }
      else
      {
        this.levelProgress[i] = ((byte)(this.levelProgress[i] | 0x2));
      }
      
      if (this.levelProgress[i] % 2 == 1) { this.completedCount += 1;
      }
    }
    // Otherwise item 5 of the options menu stays the blank placeholder.
    if (movieUnlocked)
      menus[1].items[5] = "view movie";
  }
  
  /**
   * Splits the row's tail: the random digits run to the first ';', required flags to the second,
   * only the first character of the third field becomes flagIndex, goal text runs to the fourth
   * and the rest parses as levelCode. For a tail "0123;45;6;go;17" that gives digits "0123", flags
   * "45", flag 6, text "go" and code 17. A missing ';' returns -1, and the negative array size
   * throws.
   */
  private void loadLevel(int levelIndex) {
    String levelStr = new String(levelData[levelIndex]);
    
    // after the fixed 36-character layout come ';'-separated fields
    int start = 36;
    int sep1 = indexOfSeparator(levelData[levelIndex], start, ';');
    randomDigits = new char[sep1 - start];
    System.arraycopy(levelData[levelIndex], start, randomDigits, 0, sep1 - start);
    

    start = sep1 + 1;
    int sep2 = indexOfSeparator(levelData[levelIndex], start, ';');
    requiredFlags = new char[sep2 - start];
    System.arraycopy(levelData[levelIndex], start, requiredFlags, 0, sep2 - start);
    

    start = sep2 + 1;
    int sep3 = indexOfSeparator(levelData[levelIndex], start, ';');
    flagIndex = (levelData[levelIndex][start] - '0');
    

    start = sep3 + 1;
    int sep4 = indexOfSeparator(levelData[levelIndex], start, ';');
    goalText = new char[sep4 - start];
    System.arraycopy(levelData[levelIndex], start, goalText, 0, sep4 - start);
    

    levelCode = Integer.parseInt(levelStr.substring(sep4 + 1, levelData[levelIndex].length));
  }
  
  /**
   * Linear scan from start; -1 when the separator is absent.
   */
  private int indexOfSeparator(char[] levelData, int start, char separator) {
    for (int i = start; i < levelData.length; i++) {
      if (levelData[i] == separator) return i;
    }
    return -1;
  }
  
  /**
   * Places pieces 0 to 3 seventy-three pixels apart and fills their base values and pegs from the
   * current row, then resets the spawner queue, the extra piece, carry and score. The spin formula
   * gives -1, 1, 1, -1 for pieces 0 to 3, so diagonal pieces turn the same way.
   */
  private void startLevel()
  {
    pieces[4] = new Base(46, -10, 0);
    pieces[4].state = 1;
    pieces[4].baseValue = 1;
    
    int i = 4;
    for (; --i >= 0;)
    {
      pieces[i] = new Base(i % 2 * 73 + 46, (i >> 1) * 73 + 63, ((i + 1 >> 1) % 2 << 1) - 1);
      // Characters 0 to 3 of the row hold the four base values.
      pieces[i].baseValue = levelData[currentLevel][i] - '0';
      pieces[i].targetValue = pieces[i].baseValue;
      pieces[i].pegCount = 0;
      

      int j = 8;
      for (; --j >= 0;)
      {
        pieces[i].pegs[j] = null;
        // Peg j of piece i is character 4 + 8i + j, so piece 2 slot 5 reads character 25;
        // characters below '0' give a negative type and leave the slot empty, and type 9 is placed
        // but not counted in pegCount.
        int type = levelData[currentLevel][(4 + i * 8 + j)] - '0';
        if (type >= 0)
        {
          pieces[i].pegs[j] = new Peg(type);
          if (type != 9)
            pieces[i].pegCount += 1;
        }
        // advance runs inside the slot loop, eight times per piece.
        pieces[i].advance();
      }
    }
    

    i = 10;
    // Calls Spawner.dequeue ten times before any refill.
    for (; --i >= 0; Spawner.dequeue()) {}
    

    // The same test enables KEY_NUM1 (slot 4) during play. randomDigit divides by the length of the
    // random field, so these levels need a non-empty one.
    if ((levelCode > 16) || ((levelCode & 1) == 1)) {
      i = 10;
      for (; --i >= 0; Spawner.enqueue(randomDigit())) {}
    }
    

    // Created for every level even when level code bit 1 leaves it unusable, because input and
    // goal checks read its state and pegCount.
    extraPiece = new PairBase(46, 209, 0);
    extraPiece.pegCount = 0;
    extraPiece.state = 0;
    
    carry = 0;
    score = 0;
    
    screen.redraw = true;
  }
  
  public void start() {
    new Thread(this).start();
  }
  
  public static void playSound(int soundId)
  {
    if (soundOn) {
      SoundBank.playSound(soundId);
    }
  }
  
  /**
   * Each tick sleeps 60 ms, handles input, then updates the current state; an exception in a tick
   * is caught and the loop goes on until stop sets the flag.
   */
  public void run() {
    stopped = false;
    while (!stopped) {
      try {
        Thread.sleep(60L);
        handleInput();
        switch (state) {
        case 0: 
        case 1: 
          // Sound 7 plays whenever the counter passes 0, and the counter wraps at 120, so it
          // repeats every 120 ticks.
          if (frameCounter == 0) {
            playSound(7);
          }
          if (++frameCounter >= 120) frameCounter = 0;
          GameController.screen.repaint();
          GameController.screen.serviceRepaints();
          break;
        case 2: case 11: 
          int i = 4;
          // Adding 72 before the modulo keeps offsets in 0..71 for a negative spin: 0 - 1 becomes
          // 71.
          for (; --i >= 0; 
              pieces[i].offset = ((pieces[i].offset + 72) % 72)) {
            pieces[i].offset += pieces[i].spin;
          }
          // While the spawner slot is held, a finished spawn immediately queues a new random
          // digit.
          switch (selectedSlot) {
          case 4: 
            if (Spawner.spawning) {
              Spawner.advanceSpawn();
              if (!Spawner.spawning)
                Spawner.enqueue(randomDigit());
              screen.spawnerFlag = true;
            } else {
              Spawner.trySpawn();
            }
            break;
          case 5: 
            extraPiece.advance();
            screen.extraPieceFlag = true;
            break;
          case 6: 
            extraPiece.slide();
            screen.extraPieceFlag = true;
          }
          i = 4;
          for (; --i >= 0; pieces[i].advance()) {}
          GameController.screen.repaint();
          GameController.screen.serviceRepaints();
          
          // In state 11, after four ticks every target value, including piece 4's, becomes the
          // base value and play resumes in state 2.
          if (state == 11) {
            frameCounter += 1;
            if (frameCounter > 3) {
              frameCounter = 0;
              i = 5;
              for (; --i >= 0; 
                  pieces[i].baseValue = pieces[i].targetValue) {}
              state = 2;
              screen.redraw = true;
            }
          }
          break;
        case 3: 
          // Moves 8 per tick; passing 208 in either direction takes 27 ticks, since 26 × 8 equals
          // 208 exactly.
          frameCounter += (direction << 3);
          if ((frameCounter > 208) || (frameCounter < -208)) {
            state = nextState;
            returnState = nextState;
            frameCounter = 0;
            if ((nextState == 13) && (menus[3].cursor == 0) && 
              (bestTimes[0] < 0)) { state = 18;
            } else if (nextState == 9)
            {
              // Starting the level menu on a real level sets frameCounter to 88, a multiple of 22,
              // so state 5's step test still ends after 11 ticks.
              if (menus[4].cursor == 0) { if (bestTimes[0] < 0)
                  state = 19;
              } else
                frameCounter = 88;
            }
            // The play timer starts only once the slide has finished.
            if (state == 2) {
              startTime = System.currentTimeMillis();
            }
          }
          screen.redraw = true;
          GameController.screen.repaint();
          GameController.screen.serviceRepaints();
          break;
        // State 9 forces a repaint every tick by setting redraw and falling through; the other
        // states here repaint only when something set redraw.
        case 9: 
          screen.redraw = true;
        case 4: 
        case 14: 
        case 16: 
        case 18: 
        case 19: 
        case 20: 
        case 21: 
          
          if (screen.redraw) {
            screen.redraw = false;
            GameController.screen.repaint();
            GameController.screen.serviceRepaints();
          }
          break;
        // Scrolls menu 3, or menu 4 when returning to the level menu: the counter moves 2 per
        // tick, and after 11 ticks it is a multiple of 22 and the cursor moves one step. With both
        // cursors above 0, world 3 level 5 gives currentLevel (3-1)×7 + (5-1) = 18.
        case 5: 
          frameCounter += (direction << 1);
          int j = 3;
          if (returnState == 9)
            j++;
          if (frameCounter % 22 == 0) {
            frameCounter = 0;
            menus[j].cursor += direction;
            if ((menus[4].cursor > 0) && (returnState == 9)) {
              frameCounter = 88;
            }
            state = returnState;
            if ((menus[3].cursor > 0) && (menus[4].cursor > 0)) {
              currentLevel = ((menus[3].cursor - 1) * 7 + (menus[4].cursor - 1));
              loadLevel(currentLevel);
            }
          }
          screen.redraw = true;
          GameController.screen.repaint();
          GameController.screen.serviceRepaints();
          break;
        // Waits until no piece reports flying pegs before the short pause of state 8.
        case 7: 
          boolean allGone = true;
          int k = 4;
          for (; --k >= 0;)
          {
            if (pieces[k].updateFlyingPegs()) {
              allGone = false;
            }
          }
          if (allGone) {
            frameCounter = 0;
            state = 8;
          }
          screen.redraw = true;
          GameController.screen.repaint();
          GameController.screen.serviceRepaints();
          break;
        // After four ticks marks the level completed, grants its flag, recomputes unlocks and
        // reloads currentLevel, since refreshProgress leaves level 0's fields loaded.
        case 8:  frameCounter += 1;
          if (frameCounter > 3) {
            frameCounter = 0;
            state = 4;
            levelProgress[currentLevel] = ((byte)(levelProgress[currentLevel] | 0x1));
            if (flagIndex >= 0) {
              completedFlags[flagIndex] = true;
            }
            refreshProgress();
            loadLevel(currentLevel);
          }
          GameController.screen.repaint();
          GameController.screen.serviceRepaints();
          break;
        case 13: 
          GameController.screen.repaint();
          GameController.screen.serviceRepaints();
          break;
        // Sound 8 plays at counts 0, 150, 300 and 450; after 537 ticks the sequence returns to the
        // title state.
        case 15: 
          if (frameCounter % 150 == 0) {
            playSound(8);
          }
          frameCounter += 1;
          if (frameCounter > 536) {
            frameCounter = 0;
            returnState = 0;
            state = 0;
            screen.redraw = true;
          }
          GameController.screen.repaint();
          GameController.screen.serviceRepaints();
          break;
        // The first tick, with frameCounter -1, paints and then loads data; every later tick in
        // this state calls loadStageImages.
        case 22: 
          if(frameCounter<0) {
              GameController.screen.repaint();
              GameController.screen.serviceRepaints();
              loadGameData();
          } else {
              screen.loadStageImages();
              GameController.screen.repaint();
              GameController.screen.serviceRepaints();
          }
          frameCounter++;
          break;
        case 10: 
        case 12: 
        case 17:
          
          if (screen.redraw) {
            GameController.screen.repaint();
            GameController.screen.serviceRepaints();
          }
          break;
        }
        
      } catch (Exception exception) {}
    }
  }
  
  /**
   * Key and action come from KeyedValue's statics. A press is acted on only while inputPending is
   * set, which a tick with no key restores, and the switch on state decides what each key does.
   */
  private void handleInput()
  {
    int previousSlot = selectedSlot;
    if (KeyedValue.key == 0) { inputPending = true;
    }
    if (inputPending)
      switch (state) {
      case 0: 
        if (KeyedValue.key != 0)
        {
          // The highlighted item is shown in lower case and the others in upper case, so moving
          // the cursor swaps the case of the old and new items.
          menus[0].items[menus[0].cursor] = menus[0].items[menus[0].cursor].toUpperCase();
          menus[0].cursor = 0;
          menus[0].items[menus[0].cursor] = menus[0].items[menus[0].cursor].toLowerCase();
          screen.buildLabels(0);
          state = 1;
          returnState = 1;
          screen.redraw = true;
          GameController.screen.repaint();
          GameController.screen.serviceRepaints();
          inputPending = false;
        }
        break;
      case 1: 
        switch (KeyedValue.action) {
        case Canvas.DOWN: 
          menus[0].items[menus[0].cursor] = menus[0].items[menus[0].cursor].toUpperCase();
          // Down wraps from 2 to 0; adding 2 mod 3 moves up, wrapping from 0 to 2.
          menus[0].cursor = ((menus[0].cursor + 1) % 3);
          menus[0].items[menus[0].cursor] = menus[0].items[menus[0].cursor].toLowerCase();
          screen.buildLabels(0);
          screen.redraw = true;
          inputPending = false;
          break;
        case Canvas.UP: 
          menus[0].items[menus[0].cursor] = menus[0].items[menus[0].cursor].toUpperCase();
          menus[0].cursor = ((menus[0].cursor + 2) % 3);
          menus[0].items[menus[0].cursor] = menus[0].items[menus[0].cursor].toLowerCase();
          screen.buildLabels(0);
          screen.redraw = true;
          inputPending = false;
          break;
        }
        // Key code -6 confirms everywhere, the same as FIRE.
        if ((KeyedValue.action == Canvas.FIRE) || (KeyedValue.key == -6))
        {
          playSound(4);
          inputPending = false;
          screen.redraw = true;switch (menus[0].cursor)
          {
          case 0: 
            frameCounter = 0;
            menus[3].cursor = 0;
            nextState = 13;
            direction = 1;
            state = 3;
            break;
          case 1: 
            screen.buildLabels(1);
            menus[1].cursor = 1;
            state = 12;
            break;
          case 2: 
            midlet.destroyApp(true);
          }
        }
        
        break;
      case 13: 
        // Cursor 0 is "back" and 7 the last world; down moves toward 0, up toward 7, and the press
        // stays pending so holding the key keeps scrolling.
        if ((KeyedValue.action == Canvas.DOWN) || (KeyedValue.key == Canvas.KEY_NUM8))
        {
          if (menus[3].cursor != 0)
          {
            playSound(3);
            direction = -1;
            state = 5;
            screen.redraw = true;
          }
          break;
        }
        if ((KeyedValue.action == Canvas.UP) || (KeyedValue.key == Canvas.KEY_NUM2))
        {
          if (menus[3].cursor != 7)
          {
            playSound(3);
            direction = 1;
            state = 5;
            screen.redraw = true;
          }
          break;
        }
        if ((KeyedValue.action != Canvas.FIRE) && (KeyedValue.key != -6)) break;
        playSound(4);
        inputPending = false;
        if (menus[3].cursor == 0)
        {
          screen.buildLabels(0);
          frameCounter = 0;
          nextState = 1;
          direction = -1;
          state = 3;
        }
        else
        {
          // World w opens at level (w-1)×7, so world 1 starts at 0 and world 7 at 42.
          screen.buildLabels(4);
          currentLevel = ((menus[3].cursor - 1) * 7);
          loadLevel(currentLevel);
          menus[4].cursor = 0;
          frameCounter = 0;
          nextState = 9;
          direction = 1;
          state = 3;
        }
        
        break;
      
      case 9: 
        if ((KeyedValue.action == Canvas.UP) || (KeyedValue.action == Canvas.LEFT) || (KeyedValue.key == Canvas.KEY_NUM4))
        {
          frameCounter = 0;
          if (menus[4].cursor != 0)
          {
            playSound(3);
            direction = -1;
            state = 5;
            screen.redraw = true;
          }
          break;
        }
        if ((KeyedValue.action == Canvas.DOWN) || (KeyedValue.action == Canvas.RIGHT) || (KeyedValue.key == Canvas.KEY_NUM6))
        {
          if (menus[4].cursor != 7)
          {
            frameCounter = 0;
            playSound(3);
            direction = 1;
            state = 5;
            screen.redraw = true;
          }
          break;
        }
        if ((KeyedValue.action != Canvas.FIRE) && (KeyedValue.key != -6))
          break;
        if (menus[4].cursor == 0)
        {
          playSound(4);
          inputPending = false;
          frameCounter = 0;
          nextState = 13;
          direction = -1;
          state = 3;
          inputPending = false;
        } else {
          inputPending = false;
          // Dividing by 2 tests bit 1, the unlocked bit, for values 2 and 3; locked levels show
          // state 20 instead.
          if (levelProgress[currentLevel] / 2 == 1) {
            playSound(2);
            frameCounter = 0;
            nextState = 2;
            direction = 1;
            state = 3;
            // The board is built before the slide so it is ready when state 2 begins.
            startLevel();
          }
          else {
            playSound(4);
            state = 20;
            screen.redraw = true;
          }
        }
      
        break;
      case 10: 
        if ((KeyedValue.action == Canvas.DOWN) || (KeyedValue.key == Canvas.KEY_NUM8))
        {
          // Pause cursor cycles 1 to 6: down takes 6 to 1, and up, 1 + (c+4) % 6, takes 1 to 6 and
          // 2 to 1.
          menus[2].cursor = (1 + menus[2].cursor % 6);
          inputPending = false;
          GameController.screen.repaint();
          GameController.screen.serviceRepaints();
        }
        else if ((KeyedValue.action == Canvas.UP) || (KeyedValue.key == Canvas.KEY_NUM2))
        {
          menus[2].cursor = (1 + (menus[2].cursor + 4) % 6);
          inputPending = false;
          GameController.screen.repaint();
          GameController.screen.serviceRepaints();
        }
        if ((KeyedValue.action != Canvas.FIRE) && (KeyedValue.key != -6)) break;
        inputPending = false;
        screen.redraw = true;
        
        switch (menus[2].cursor) {
        case 1: 
          state = 2;
          break;
        case 2: 
          startLevel();
          state = 2;
          break;
        case 3: 
          frameCounter = 0;
          direction = -1;
          screen.buildLabels(4);
          nextState = 9;
          state = 3;
          break;
        case 4: 
          soundOn = (!soundOn);
          if (soundOn) {
            menus[1].items[3] = "sound off";
            menus[2].items[4] = "sound off";
          } else {
            menus[1].items[3] = "sound on";
            menus[2].items[4] = "sound on";
          }
          state = 2;
          break;
        case 5: 
          tooltipsOn = (!tooltipsOn);
          menus[2].items[5] = (tooltipsOn ? "tooltips off" : "tooltips on");
          state = 2;
          break;
        case 6: 
          midlet.destroyApp(true);
        }
        
        // The click plays after a sound toggle, so it is heard only when sound was just turned on.
        playSound(4);
        break;
      
      case 2: 
        if ((KeyedValue.action == Canvas.FIRE) || (KeyedValue.key == -6))
        {
          menus[2].cursor = 1;
          screen.buildLabels(2);
          inputPending = false;
          state = 10;
          screen.redraw = true;
          
          return;
        }
        
        // While a spawn or an extra-piece move runs, input is ignored and the current link stays.
        if ((Spawner.spawning) || (extraPiece.state == 1) || (extraPiece.state == 3)) break;
        // Each tick unlinks first and the held key relinks, so a link lasts only while its key is
        // down; on release nothing relinks and the clearing check below runs.
        if (selectedSlot > -1)
        {
          unlinkPieces();
          selectedSlot = -1;
        }
        
        // 2 links the top pair, 8 the bottom, 4 the left column and 6 the right; each requires
        // both pieces to be idle in state 0.
        switch (KeyedValue.key) {
        case Canvas.KEY_NUM1: 
          if ((levelCode > 16) || ((levelCode & 1) == 1)) {
            selectedSlot = 4;
            linkPieces(0, 4);
          }
          break;
        case Canvas.KEY_NUM8: 
          if ((pieces[2].state == 0) && (pieces[3].state == 0)) {
            selectedSlot = 2;
            linkPieces(2, 3);
          }
          break;
        case Canvas.KEY_NUM2: 
          if ((pieces[0].state == 0) && (pieces[1].state == 0)) {
            selectedSlot = 0;
            linkPieces(0, 1);
          }
          break;
        case Canvas.KEY_NUM4: 
          if ((pieces[2].state == 0) && (pieces[0].state == 0)) {
            selectedSlot = 3;
            linkPieces(2, 0);
          }
          break;
        case Canvas.KEY_NUM6: 
          if ((pieces[1].state == 0) && (pieces[3].state == 0)) {
            selectedSlot = 1;
            linkPieces(1, 3);
          }
          break;
        case Canvas.KEY_NUM7: 
          if (((levelCode & 0x2) == 2) && (extraPiece.state == 0) && 
            (extraPiece.pegCount < 2) && (pieces[2].state == 0)) {
            selectedSlot = 5;
            linkPieces(2, 5);
          }
          break;
        case Canvas.KEY_NUM9: 
          if (((levelCode & 0x2) == 2) && (extraPiece.state == 0) && 
            (extraPiece.pegCount > 0) && (pieces[2].state == 0)) {
            selectedSlot = 6;
            linkPieces(3, 5);
          }
          break;
        }
        
        
        // releasedSlot gets the previously selected slot whenever the selection changes, including
        // a change to -1.
        if (selectedSlot != previousSlot) {
          screen.releasedSlot = previousSlot;
        }
        // A piece qualifies with more than one counted peg where every peg equals its base value
        // or is wildcard 9.
        if (selectedSlot == -1) {
          // a piece holding more than one peg, all of its own value (9 matches any), is cleared
          int j = 4;
          for (; --j >= 0;)
          {
            if (pieces[j].pegCount > 1)
            {
              boolean allMatch = true;
              int n = 8;
              for (; --n >= 0;)
              {
                if ((pieces[j].pegs[n] != null) && 
                  (pieces[j].pegs[n].type != pieces[j].baseValue) && 
                  (pieces[j].pegs[n].type != 9)) {
                  allMatch = false;
                }
              }
              if (allMatch) {
                // Some level codes change the value a cleared piece turns into; other codes leave
                // targetValue as set by startLevel.
                switch (levelCode)
                {
                case 8:  case 9:  case 12: 
                  pieces[j].targetValue = -1;
                  break;
                case 24:  case 25:  case 26: 
                  // Base 3 wraps to 0.
                  pieces[j].targetValue = (pieces[j].baseValue + 1) % 4;
                  break;
                case 30: 
                  // Value 3 is skipped: base 2 becomes 4, and base 5 wraps to 0.
                  pieces[j].targetValue = (pieces[j].baseValue + 1) % 6;
                  if (pieces[j].targetValue == 3)
                    pieces[j].targetValue++;
                  break;
                case 31: 
                  // Values cycle within 4 to 7: base 5 becomes 6 and base 7 becomes 4.
                  pieces[j].targetValue = (pieces[j].baseValue + 1) % 4 + 4;
                  break;
                case 34: 
                  // Clearing a full base-0 piece sets carry to 9, which level 34's goal requires.
                  if ((pieces[j].baseValue == 0) && (pieces[j].pegCount == 8)) {
                    carry = 9;
                  }
                  pieces[j].targetValue = (pieces[j].baseValue + 1) % 8;
                  
                  break;
                }
                
                // Once carry is 8 or more, further clears add nothing to score.
                if (carry < 8) {
                  carry = pieces[j].pegCount;
                  score += carry;
                }
                pieces[j].pegCount = 0;
                pieces[j].state = 2;
                
                playSound(5);
                screen.redraw = true;
              }
            }
          }
          
          // the level's goal decides when it is complete
          boolean goalMet = true;
          // Every piece must be idle and the extra piece empty; codes below 20 then need, by bit
          // 2, no pegs at all including wildcards, by bit 4, carry of at least 8, and otherwise no
          // counted pegs. Codes 20 and above use the switch, where unlisted codes need only idle
          // pieces.
          j = 4;
          for (; --j >= 0;)
          {
            if (pieces[j].state != 0) {
              goalMet = false;
            }
            if (extraPiece.pegCount > 0) {
              goalMet = false;
            }
            else if (levelCode < 20)
            {
              if ((levelCode & 0x4) == 4)
              {
                int m = 8;
                for (; --m >= 0;)
                  if (pieces[j].pegs[m] != null) goalMet = false;
              } else if ((levelCode & 0x10) == 16)
              {
                if (carry < 8) goalMet = false;
              } else if (pieces[j].pegCount > 0) { goalMet = false;
              }
            }
            else
            {
              switch (levelCode) {
              case 24: case 31: 
                // Comparing each piece with later ones requires all four base values equal.
                for (int k = j + 1; k < 4; k++)
                  if (pieces[j].baseValue != pieces[k].baseValue)
                    goalMet = false;
                break;
              case 26: case 30: 
                // The same comparison with == requires all four values distinct.
                for (int k = j + 1; k < 4; k++)
                  if (pieces[j].baseValue == pieces[k].baseValue)
                    goalMet = false;
                break;
              case 25: 
                if (pieces[j].baseValue != 0) goalMet = false;
                break;
              case 20: case 23: 
                if (score < 15) goalMet = false;
                break;
              case 21: case 22: 
                if (score < 25) goalMet = false;
                break;
              case 34: 
                if (carry < 9) goalMet = false;
                break;
              }
            }
          }
          if (goalMet) {
            state = 7;
          }
        }
        break;
      case 17: 
        if ((KeyedValue.action == Canvas.DOWN) || (KeyedValue.key == Canvas.KEY_NUM8) || (KeyedValue.action == Canvas.UP) || (KeyedValue.key == Canvas.KEY_NUM2))
        {
          // Toggles between items 4 ("no") and 5 ("yes") because 4 + 5 = 9.
          menus[5].cursor = (9 - menus[5].cursor);
          inputPending = false;
          GameController.screen.repaint();
          GameController.screen.serviceRepaints();
        }
        
        if ((KeyedValue.action != Canvas.FIRE) && (KeyedValue.key != -6)) break;
        playSound(4);
        inputPending = false;switch (menus[5].cursor) {
        // "yes" wipes all progress and settings except sound, saves, and falls through to "no" to
        // return to the main menu.
        case 5: 
          int j = 49;
          for (; --j >= 0; bestTimes[j] = -1) {}
          j = completedFlags.length;
          for (; --j >= 0; completedFlags[j] = false) {}
          j = 49;
          for (; --j >= 0; this.levelProgress[j] = 0) {}
          movieUnlocked = false;
          tooltipsOn = true;
          menus[2].items[5] = "tooltips off";
          menus[1].items[5] = " ";
          refreshProgress();
          saveProgress();
        case 4: 
          screen.buildLabels(0);
          state = 1;
          screen.redraw = true; }
        break;
      case 4: 
        if (KeyedValue.key != 0)
        {
          inputPending = false;
          screen.redraw = true;
          frameCounter = 0;
          // Completing all 49 levels unlocks the movie once: state 14 shows first and returnState
          // 15 makes dismissing it start the movie sequence.
          if ((!movieUnlocked) && (completedCount >= 49))
          {
            returnState = 15;
            screen.redraw = true;
            movieUnlocked = true;
            menus[1].items[5] = "view movie";
            state = 14;
          }
          else
          {
            screen.buildLabels(4);
            direction = -1;
            nextState = 9;
            state = 3;
          }
        }
        break;
      case 14: 
      case 15: 
      case 16:
      case 18: 
      case 19: 
      case 20: 
      case 21: 
        // Any key returns to returnState; leaving state 15 goes to the title with the main menu
        // labels rebuilt.
        if (KeyedValue.key != 0) {
          if (state == 15) {
            screen.buildLabels(0);
            frameCounter = 0;
            returnState = 0;
          } else if (state == 16) {
            screen.buildLabels(0);
          }
          inputPending = false;
          screen.redraw = true;
          state = returnState;
        }
        break;
      case 12: 
        // The options menu has 4 items, or 5 once the movie is unlocked.
        int k = 4;
        if (movieUnlocked) { k++;
        }
        if ((KeyedValue.action == Canvas.DOWN) || (KeyedValue.key == Canvas.KEY_NUM8))
        {
          menus[1].cursor = (1 + menus[1].cursor % k);
          inputPending = false;
          GameController.screen.repaint();
          GameController.screen.serviceRepaints();
        }
        else if ((KeyedValue.action == Canvas.UP) || (KeyedValue.key == Canvas.KEY_NUM2))
        {
          // Up wraps with 1 + (k + c - 2) % k, so with 4 items cursor 1 becomes 4.
          menus[1].cursor = (1 + (k + menus[1].cursor - 2) % k);
          inputPending = false;
          GameController.screen.repaint();
          GameController.screen.serviceRepaints();
        }
        if ((KeyedValue.action != Canvas.FIRE) && (KeyedValue.key != -6)) break;
        inputPending = false;
        screen.redraw = true;switch (menus[1].cursor)
        {
        case 1: 
          screen.buildLabels(0);
          state = 1;
          break;
        case 3: 
          soundOn = (!soundOn);
          if (soundOn) {
            menus[1].items[3] = "sound off";
            menus[2].items[4] = "sound off";
          } else {
            menus[1].items[3] = "sound on";
            menus[2].items[4] = "sound on";
          }
          screen.buildLabels(0);
          state = 1;
          break;
        case 2: 
          state = 16;
          break;
        case 5: 
          screen.redraw = true;
          state = 15;
          break;
        case 4: 
          // The confirmation opens on "no".
          menus[5].cursor = 4;
          screen.buildLabels(5);
          state = 17;
        }
        
        // Starting state 15 skips the click since that state plays its own sound.
        if (state != 15)
        {
          playSound(4);
        }
        frameCounter = 0;
      }
  }
  
  /**
   * Slots 0 to 3 link two pieces to each other; slot 4 makes the spawner target the first piece
   * and points that piece at pieces[4]; larger values link the piece and the extra piece both
   * ways.
   */
  private void linkPieces(int fromPiece, int slotType)
  {
    if (slotType < 4) {
      pieces[slotType].nextBase = pieces[fromPiece];
      pieces[fromPiece].nextBase = pieces[slotType];
    } else if (slotType == 4) {
      Spawner.activeBase = pieces[fromPiece];
      pieces[fromPiece].nextBase = pieces[slotType];
    } else {
      pieces[fromPiece].nextBase = extraPiece;
      extraPiece.nextBase = pieces[fromPiece];
    }
  }
  
  /**
   * Clears the links of pieces 0 to 3, the spawner and the extra piece; pieces[4] keeps its own
   * nextBase.
   */
  private void unlinkPieces() {
    int i = 4;
    for (; --i >= 0; pieces[i].nextBase = null) {}
    Spawner.activeBase = null;
    extraPiece.nextBase = null;
  }
  
  public void stop() {
    requestStop();
  }
  
  /**
   * run checks this flag before each tick, so the thread ends after the tick in progress.
   */
  public void requestStop() {
    stopped = true;
  }
  
  /**
   * Math.abs of the remainder stays below the field length: with length 4, nextInt giving -7
   * yields -3, so index 3.
   */
  private int randomDigit() {
    return randomDigits[Math.abs(random.nextInt() % randomDigits.length)] - '0';
  }
}
