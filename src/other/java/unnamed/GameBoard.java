/*
 * Keeps the state of a racing series with eight racers, seven others in slots 0 to 6 and the
 * player in slot 7, and persists it in four records: stage scores per world, path progress with
 * each racer's points, a 32-bit flag word and six settings. init builds the racers and loads every
 * record. startRound picks the karts and asset keys for the chosen track, loadTrack and onStart
 * put it into the scene, and resetRound lines the racers up on the grid. update moves
 * Globals.phase from a timed countdown with a camera sweep (0), through racing (1), to a finished
 * state (2), while recordLap and countAhead track laps and the player's place. At the end,
 * onFinishRound ranks racers by real or estimated finish time and awards points or flags, and
 * finish tears the scene down and hands the asset keys back.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Displayable;

public final class GameBoard
  extends Service
  {
  /**
   * Slot of the player's racer. TRACK_COUNT-1 equals this index, so code below uses either form
   * for the player.
   */
  private static final int PLAYER_INDEX = 7;
  /**
   * Only each row's length is read, in randomizeSlots. A row of four or more entries (only row 3
   * here) makes it avoid any slot sharing the chosen slot's upper 16 bits; a shorter row avoids
   * only the identical value.
   */
  private static final int[][] links =
    {
    {0x1},
    {0x0},
    {0x2},
    {0x3, 0x4, 0x5, 0x6},
    {0x8},
    {0x4, 0x7},
    {0x4, 0x7},
    {0x9, 0xa, 0xb}
    };
  static
    {
    int[][] groups = {
    {
    0x0},
    {0x1, 0x2},
    {0x3},
    {0x4, 0x5},
    {0x6},
    };
    }
  /**
   * Kart choices per track row, packed as (model index << 16) | row; e.g. 0x2e0007 is model 0x2e
   * with texture index 7, so lowByte of any entry in row r gives r. All entries are distinct and
   * non-negative, which lets randomizeSlots use -1 as a used marker.
   */
  private static final int[][] slots =
    {
    {0x0, 0x10000, 0x20000, 0x30000},
    {0x40001, 0x50001, 0x60001, 0x70001},
    {0x80002, 0x90002, 0xa0002, 0xb0002},
    {0xc0003, 0xd0003, 0xe0003, 0xf0003,
     0x100003, 0x110003, 0x120003, 0x130003,
     0x140003, 0x150003, 0x160003, 0x170003,
     0x180003, 0x190003},
    {0x1a0004, 0x1b0004, 0x1c0004, 0x1d0004},
    {0x1e0005, 0x1f0005, 0x200005, 0x210005,
     0x220005, 0x230005, 0x240005, 0x250005},
    {0x260006, 0x270006, 0x280006, 0x290006,
     0x2a0006, 0x2b0006, 0x2c0006, 0x2d0006},
    {0x2e0007, 0x2f0007, 0x300007, 0x310007,
     0x320007, 0x330007, 0x340007, 0x350007,
     0x360007, 0x370007, 0x380007, 0x390007},
    };
  /**
   * Race sequence per path: row pathIndex lists the track code for each pathStep. Every value is
   * below 32, so when one becomes targetSlot, setFlag(targetSlot) fits the flag word.
   */
  public static final int[][] order =
    {
    {0x0, 0x1, 0x2, 0x3, 0x4, 0x5, 0x6, 0x7, 0x8},
    {0x9, 0xa, 0x1, 0xb, 0xc, 0x2, 0xd},
    {0xe, 0xf, 0x10, 0x11, 0xb, 0x12, 0xd, 0xc, 0x13},
    {0x12, 0x3, 0x14, 0x15, 0x9},
    {0x16, 0xd, 0x7, 0x2, 0x4, 0x3, 0x5, 0xc},
    {0x17, 0xb, 0x8, 0x1, 0x2, 0xe, 0x11, 0x0, 0x10, 0xa},
    {0x12, 0x18, 0x5, 0x3, 0x19, 0x1a, 0x14, 0xc, 0x4, 0x15, 0x1b, 0x1c, 0x9},
    {0x0, 0x1d, 0x17, 0x1e, 0xe, 0xf, 0x11, 0x10, 0x1f},
    };

  /**
   * Row of levelConfig and scores; isLastWorld treats 6 as the last.
   */
  public int world;
  /**
   * Column of scores within the world; recordScore clamps it to the world's last stage.
   */
  public int stage;
  public int rank;
  /**
   * 0 plays worlds and stages, 1 plays paths with points, 2 takes neither branch in canAdvance or
   * canReach.
   */
  public int mode;
  public int flags;
  /**
   * scores[world][stage] holds the best timeTable award for that stage, or -1 while unplayed.
   */
  public int[][] scores;
  /**
   * One row per finishing place: [0] is a racer id from slotOrder, and [1] holds a finish time,
   * points or place points, depending on which method wrote last.
   */
  public long[][] rankRecords;
  /**
   * pathIndex and pathStep locate the current race in order; both zero means no path has been
   * started.
   */
  public int pathIndex;
  public int pathStep;
  /**
   * Row used for slots, links and order; targetSlot is the track code that indexes
   * Assets.trackKeys.
   */
  public int targetIndex;
  /**
   * Packed slot value passed to randomizeSlots as the player's choice.
   */
  public int pickedIndex;
  public int targetSlot;
  /**
   * Other racer, 0 to 6, that gets the same kart as the player.
   */
  public int lane;
  /**
   * Racer ids read back from the progress record, copied into slotOrder by restoreState.
   */
  public int[] startSlots;
  /**
   * Points per racer, raised by computeRank in mode 1.
   */
  public int[] progress;
  public TrackData[] tracks;
  public Updatable[] updatables;
  /**
   * Packed slot value per racer; spriteIds holds its low byte.
   */
  private int[] spriteFrames;
  private int[] spriteIds;
  public int[] lapCount;
  public long[] lastLapStart;
  public long[] lapTimes;
  public int rankCount;
  public long[] finishTimes;

  /**
   * Award per recordScore argument; e.g. 0 gives 30000, while 6 or 7 give 0, which still replaces
   * -1 and so marks the stage as played.
   */
  public static final int[] timeTable = {30000, 22000, 20000, 18000, 15000, 10000, 0, 0};
  /**
   * Points by place, 30 for first down to 1 for eighth.
   */
  public static final int[] scoreValues = {30, 20, 15, 10, 6, 4, 2, 1};

  /**
   * Per world: [0] is the total hasEnough needs, [1] the stage count, then one triple per stage
   * whose first value becomes targetSlot and whose third becomes targetIndex. World 0 has two
   * stages: stage 0 gives slot 1 and index 0, stage 1 gives slot 2 and index 5.
   */
  public static final int[][] levelConfig =
    {
    {38000, 2, 1, 1, 0, 2, 7, 5},
    {62000, 3, 18, 7, 6, 4, 7, 6, 5, 7, 3},
    {70000, 3, 6, 1, 0, 7, 1, 0, 8, 1, 0},
    {74000, 3, 17, 11, 7, 0, 10, 7, 15, 11, 7},
    {82000, 3, 3, 3, 3, 20, 7, 3, 9, 3, 3},
    {82000, 3, 23, 10, 7, 30, 10, 7, 14, 10, 7},
    {110000, 4, 1, 11, 7, 25, 9, 7, 19, 1, 0, 31, 1, 0},
    };
  private static final int TRACK_COUNT = 8;
  /**
   * Countdown length in milliseconds set by resetRound.
   */
  private int timeLeft;
  /**
   * startIndex is the last index of paths[0]; bestIndex is an offset back from it to the point
   * nearest the player's start.
   */
  private int startIndex = 0;
  private int bestIndex = 0;
  /**
   * Weight from 0 to 1 given to CameraSolver during the countdown sweep.
   */
  private float cameraBlend = 0.0F;
  /**
   * Set once five seconds have passed after the player finished; cleared when the result screen is
   * chosen.
   */
  private boolean stalled;
  private SpriteRenderer spriteRenderer;
  public int frameCount;
  /**
   * Snapshot of Input.store.keys taken in onStart and given back in finish.
   */
  private long[] recordKeys;
  /**
   * Makes finish do its work only once per onStart.
   */
  private boolean saved;
  /**
   * Racer id per slot, from initSlotOrder or startSlots.
   */
  private int[] slotOrder;
  private Vector3 cameraPos;
  /**
   * Zero-based place per racer, filled by rankByTime or rankByProgress.
   */
  private int[] placeCounts;
  private Vector3 eyePos;
  private Vector3 lookDir;
  private Vector3 upVec;
  private Vector3 sideVec;
  private float[] viewMatrix;


  public GameBoard()
    {
    }


  /**
   * Each racer gets a TrackData registered in Globals.karts. The player's updatable is a Kart with
   * a separate spriteRenderer, while each other racer's SpriteRenderer serves as both updatable
   * and renderer.
   */
  public final int init()
    {
    cameraPos = new Vector3();

    scores = new int[7][4];
    rankRecords = new long[TRACK_COUNT][2];
    startSlots = new int[TRACK_COUNT];
    progress = new int[TRACK_COUNT];
    new Vector3();
    tracks = new TrackData[TRACK_COUNT];
    updatables = new Updatable[TRACK_COUNT];
    spriteFrames = new int[TRACK_COUNT];
    spriteIds = new int[TRACK_COUNT];
    finishTimes = new long[TRACK_COUNT];
    slotOrder = new int[TRACK_COUNT];
    placeCounts = new int[TRACK_COUNT];
    eyePos = new Vector3();
    lookDir = new Vector3();
    sideVec = new Vector3();
    upVec = new Vector3();
    viewMatrix = new float[16];
    stalled = false;
    for (int i = 0; i < TRACK_COUNT; ++i)
      {
      tracks[i] = new TrackData();
      tracks[i].init(null, i);
      Globals.karts.register(tracks[i]);
      SpriteRenderer renderer;
      if (i == PLAYER_INDEX)
        {
        updatables[i] = new Kart();
        ((Kart)updatables[i]).init(Globals.karts.get(tracks[i].objectIndex));
        spriteRenderer = new SpriteRenderer();
        renderer = spriteRenderer;
        }
      else
        {
        updatables[i] = new SpriteRenderer();
        renderer = (SpriteRenderer)updatables[i];
        }
      renderer.init(Globals.karts.get(tracks[i].objectIndex));
      tracks[i].setRenderer(updatables[i]);
      final ObjectUpdater updater;
      (updater = new ObjectUpdater()).target = tracks[i];
      tracks[i].setUpdater(updater);
      Globals.trackList.add(tracks[i]);
      }
    lapCount = new int[TRACK_COUNT];
    lapTimes = new long[TRACK_COUNT];
    lastLapStart = new long[TRACK_COUNT];
    // Must exist before loadAll, since loadCounters writes into it; likewise the arrays above must
    // be allocated first because the reset methods write into scores, progress and slotOrder.
    Globals.settings = new int[6];
    loadAll();
    return 0;
    }

  /**
   * Reads record 2 as a single int. A missing record gives the defaults with result 0, a read
   * error gives the defaults with -1.
   */
  private int loadFlags()
    {
    try
      {
      final byte[] bytes = ResourceLoader.read(Globals.recordNames[2]);
      if (bytes != null)
        {
        final ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
        final DataInputStream data = new DataInputStream(stream);
        flags = data.readInt();
        data.close();
        SoundPlayer.flush();
        }
      else
        {
        resetFlags();
        }
      return 0;
      }
    catch (IOException e)
      {
      resetFlags();
      return -1;
      }
    }

  /**
   * Reads six ints into Globals.settings; index 4 is the lap limit checked by recordLap.
   */
  private static int loadCounters()
    {
    try
      {
      final byte[] bytes = ResourceLoader.read(Globals.recordNames[3]);
      if (bytes == null)
        {
        // Defaults leave settings[3] as it is; after init it is 0.
        Globals.settings[0] = 0;
        Globals.settings[1] = 0;
        Globals.settings[2] = 1;
        Globals.settings[5] = 1;
        Globals.settings[4] = 2;
        }
      else
        {
        final ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
        final DataInputStream data = new DataInputStream(stream);
        // A short record throws EOFException, an IOException, part way through, so the catch
        // overwrites indices 0, 1, 2, 4 and 5 but settings[3] may keep a value already read.
        for (int i = 0; i < 6; ++i)
          {
          Globals.settings[i] = data.readInt();
          }
        data.close();
        SoundPlayer.flush();
        }
      return 0;
      }
    catch (IOException e)
      {
      Globals.settings[0] = 0;
      Globals.settings[1] = 0;
      Globals.settings[2] = 1;
      Globals.settings[5] = 1;
      Globals.settings[4] = 2;
      return -1;
      }
    }

  /**
   * Layout is 28 scores row by row, then world and stage, matching saveScores.
   */
  private int loadScores()
    {
    try
      {
      final byte[] bytes = ResourceLoader.read(Globals.recordNames[0]);
      if (bytes != null)
        {
        final ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
        final DataInputStream data = new DataInputStream(stream);
        for (int i = 0; i < 7; ++i)
          {
          for (int j = 0; j < 4; ++j)
            {
            scores[i][j] = data.readInt();
            }
          }
        world = data.readInt();
        stage = data.readInt();
        data.close();
        SoundPlayer.flush();
        }
      else
        {
        resetScores();
        }
      return 0;
      }
    catch (IOException e)
      {
      resetScores();
      return -1;
      }
    }

  /**
   * Layout is a (racer id, points) pair per slot, then pathIndex and pathStep. Ids go into
   * startSlots rather than slotOrder.
   */
  private int loadProgress()
    {
    try
      {
      final byte[] bytes = ResourceLoader.read(Globals.recordNames[1]);
      if (bytes != null)
        {
        final ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
        final DataInputStream data = new DataInputStream(stream);
        for (int i = 0; i < TRACK_COUNT; ++i)
          {
          startSlots[i] = data.readInt();
          progress[i] = data.readInt();
          }
        pathIndex = data.readInt();
        pathStep = data.readInt();
        data.close();
        SoundPlayer.flush();
        }
      else
        {
        resetProgress();
        }
      return 0;
      }
    catch (IOException e)
      {
      resetProgress();
      return -1;
      }
    }

  /**
   * -1 marks a stage unplayed, so sumScores skips it and isComplete reports the world incomplete.
   */
  public final void resetScores()
    {
    ResourceLoader.clear(Globals.recordNames[0]);
    for (int i = 0; i < 7; ++i)
      {
      for (int j = 0; j < 4; ++j)
        {
        scores[i][j] = -1;
        }
      }
    stage = 0;
    world = 0;
    initSlotOrder(0);
    }

  /**
   * startSlots and rankRecords are left as they are; only the points and path position restart.
   */
  public final void resetProgress()
    {
    ResourceLoader.clear(Globals.recordNames[1]);
    for (int i = 0; i < TRACK_COUNT; ++i)
      {
      progress[i] = 0;
      }
    pathStep = 0;
    pathIndex = 0;
    initSlotOrder(1);
    }

  /**
   * Leaves flags at 0x4280, bits 7, 9 and 14 set.
   */
  private void resetFlags()
    {
    ResourceLoader.clear(Globals.recordNames[2]);
    flags = 0;
    setFlag(7);
    setFlag(9);
    setFlag(14);
    }

  /**
   * For records 0 and 1, the in-memory test matches saveAll's condition for writing them, so a
   * record about to be saved counts as present before it reaches storage.
   */
  public final boolean hasRecord(int n)
    {
    switch (n)
      {
      case 0:
      if(scores[0][0] > 0)
        return true;
        break;
      case 1:
        if (pathIndex > 0 || pathStep > 0)
          return true;
        break;
      }
    return ResourceLoader.exists(Globals.recordNames[n]);
    }

  public final boolean isMode(int value)
    {
    if (mode == value)
      {
      return true;
      }
    return false;
    }

  /**
   * In mode 1, e.g. with pathIndex 2, levels 3 and up give true.
   */
  public final boolean canAdvance(int level)
    {
    switch (mode)
      {
      case 0:
      return isLevelOpen(level);
      case 1:
        if (pathIndex < level)
          return true;
        return false;
      case 2:
        return false;
      default:
        return false;
      }
    }

  /**
   * Gives true while the listed earlier worlds have not reached their totals; e.g. level 3 is true
   * only if neither world 1 nor world 2 passes hasEnough. Any level outside 1 to 6 gives false.
   */
  private boolean isLevelOpen(int level)
    {
    switch (level)
      {
      default:
        return false;
      case 1:
      case 2:
        if(!hasEnough(0))
          return true;
        return false;
      case 3:
        if(!hasEnough(1) && !hasEnough(2))
          return true;
        return false;
      case 4:
      case 5:
        if(!hasEnough(3))
          return true;
        return false;
      case 6:
        if(!hasEnough(4) && !hasEnough(5))
          return true;
        return false;
      }
    }

  public final boolean canReach(int level)
    {
    switch (mode)
      {
      case 0:
      return isOpenNode(level);
      case 1:
      // Also true for the current path once pathStep equals its row length; pathIndex must be a
      // valid row of order here.
      if(pathIndex > level || (pathIndex == level && pathStep == order[pathIndex].length))
        return true;
      return false;
      case 2:
        default:
      return false;
      }
    }

  /**
   * Levels outside 0 to 6 give true.
   */
  private boolean isOpenNode(int level)
    {
    switch (level)
      {
      case 0:
      return hasEnough(0);
      case 1:
      case 2:
      if(hasEnough(1) || hasEnough(2))
        return true;
      return false;
      case 3:
      return hasEnough(3);
      case 4:
      case 5:
      if(hasEnough(4) || hasEnough(5))
        return true;
      return false;
      case 6:
      return hasEnough(6);
      default:
      return true;
      }
    }

  /**
   * Ties count as a win. On a loss, pathStep goes back to 0 as a side effect.
   */
  public final boolean isRoundWon()
    {
    for (int i = 0; i < 7; ++i)
      {
      if (progress[i] > progress[PLAYER_INDEX])
        {
        pathStep = 0;
        return false;
        }
      }
    return true;
    }

  /**
   * Returns false once the last path is passed, keeping pathIndex at 7. Progress is saved either
   * way, and a write error is ignored.
   */
  public final boolean nextStage()
    {
    boolean advanced;
    advanced = true;
    ++pathIndex;
    pathStep = 0;
    for (int i = 0; i < TRACK_COUNT; ++i)
      {
      progress[i] = 0;
      }
    if (pathIndex < TRACK_COUNT)
      {
      initSlotOrder(pathIndex);
      }
    else
      {
      --pathIndex;
      advanced = false;
      }
    try
      {
      saveProgress();
      }
    catch (IOException e)
      {
      }
    return advanced;
    }

  /**
   * Key layout is commonKeys, the track's keys, then a model and a texture key per racer, the same
   * table choice createNode makes for kind 1 (player) and kind 0.
   */
  private long[] buildLevelFrames(int n)
    {
    long[] frames;
    long[] keys = new long[Assets.trackKeys[n].length + Assets.commonKeys.length + spriteFrames.length + spriteIds.length];
    System.arraycopy(Assets.commonKeys, 0, keys, 0, Assets.commonKeys.length);
    System.arraycopy(Assets.trackKeys[n], 0, keys, Assets.commonKeys.length, Assets.trackKeys[n].length);
    int start = Assets.commonKeys.length + Assets.trackKeys[n].length;
    int racer = 0;
    // each racer contributes a model key followed by a texture key
    for (int i = start; i < keys.length; ++i)
      {
      if (racer == PLAYER_INDEX)
        {
        frames = Globals.cameraTable;
        }
      else
        {
        frames = Globals.trackRotTable;
        }
      keys[i] = frames[spriteFrames[racer] >> 16];
      // i moves twice per pass and racer once; the tail has exactly two slots per racer, so racer
      // ends at 8.
      ++i;
      keys[i] = Globals.cardSpecTable[spriteIds[racer]];
      ++racer;
      }
    return keys;
    }

  /**
   * Indexes order by targetIndex, not pathIndex.
   */
  public final int currentCode()
    {
    return order[targetIndex][pathStep];
    }

  /**
   * E.g. 0x2e0007 gives 7.
   */
  public static int lowByte(int value)
    {
    return(value & 0xff);
    }

  /**
   * Picks three distinct slots from the track's row other than choice, then gives each to two of
   * the other racers, plus choice to the player and to one random racer.
   */
  private void randomizeSlots(int nTrackIndex, int choice)
    {
    final int slotCount = slots[nTrackIndex].length;
    final int linkCount = links[nTrackIndex].length;
    final boolean[] used = new boolean[slotCount];
    for (int i = 0; i < slotCount; ++i)
      {
      used[i] = false;
      }
    final int[] randomized = new int[6];
    int pick = 0;
      while ( pick < 6 )
      {
      final int index = Input.random.nextInt(slotCount);
      if ((linkCount >= 4 && slots[nTrackIndex][index] >> 16 == choice >> 16) || (linkCount < 4 && slots[nTrackIndex][index] == choice) || used[index])
        {
        // This -2 cancels the +2 below, so the same position is redrawn. Each row has at least
        // four entries and at most one is excluded, so three picks can always be found.
        pick -= 2;
        }
      else
        {
        randomized[pick] = slots[nTrackIndex][index];
        randomized[pick + 1] = randomized[pick];
        if (linkCount < 4)
          {
          used[index] = true;
          }
        else
          {
          for (int i = 0; i < slotCount; ++i)
            {
            if (slots[nTrackIndex][i] == randomized[pick])
              {
              used[i] = true;
              }
            }
          }
        }
      pick += 2;
      }
    lane = Input.random.nextInt(7);
    spriteFrames[lane] = choice;
    spriteFrames[PLAYER_INDEX] = choice;
    spriteIds[lane] = lowByte(choice);
    spriteIds[PLAYER_INDEX] = lowByte(choice);
    // The six stored values go to the six racers other than lane, each value used once.
    for (int racer = 0; racer < 7; ++racer)
      {
      if (racer != lane)
        {
        final int index = Input.random.nextInt(6);
        if (randomized[index] > -1)
          {
          spriteFrames[racer] = randomized[index];
          spriteIds[racer] = lowByte(randomized[index]);
          randomized[index] = -1;
          }
        else
          {
          // Cancels the loop's ++racer so the same racer redraws; six values for six racers means
          // it ends.
          --racer;
          }
        }
      }
    }

  /**
   * Only a fresh path (nothing started) rebuilds ids, sets targetSlot to the row's first code and
   * zeroes points; otherwise saved state is restored.
   */
  public final void beginRound(int n)
    {
    targetIndex = n;
    if (pathIndex <= 0 && pathStep <= 0)
      {
      initSlotOrder(n);
      targetSlot = order[targetIndex][0];
      for (int i = 0; i < TRACK_COUNT; ++i)
        {
        startSlots[i] = slotOrder[i];
        rankRecords[i][0] = slotOrder[i];
        rankRecords[i][1] = 0L;
        progress[i] = 0;
        }
      }
    else
      {
      restoreState();
      }
    }

  /**
   * E.g. n = 1 gives ids 30 to 36 for slots 0 to 6, and the player always has 21.
   */
  private void initSlotOrder(int n)
    {
    for (int i = 0; i < 7; ++i)
      {
      slotOrder[i] = 22 + n * 8 + i;
      }
    slotOrder[PLAYER_INDEX] = 21;
    }

  /**
   * Sets the spriteFrames and spriteIds that buildLevelFrames and placeRacers read, then hands
   * Input.store the key list for targetSlot.
   */
  public final int startRound()
    {
    if (mode == 0)
      {
      targetIndex = levelConfig[world][2 + stage * 3 + 2];
      }
    randomizeSlots(targetIndex, pickedIndex);
    if (mode == 2)
      {
      initSlotOrder(targetIndex);
      }
    final long[] levelFrames = buildLevelFrames(targetSlot);
    // Stays false until loadTrack has loaded the track's own keys.
    Assets.trackLoaded = false;
    Input.store.setKeys(levelFrames);
    return 0;
    }

  public final void loadTrack()
    {
    Globals.track.load(Assets.trackKeys[targetSlot]);
    Assets.trackLoaded = true;
    }

  /**
   * Clears saved so finish works again. Takes the key snapshot that finish later returns, and puts
   * the track, scenery and camera origin into the scene before lining racers up.
   */
  public final void onStart()
    {
    saved = false;
    Rect.set(0, 0, ((Displayable) Globals.canvas).getWidth(), ((Input) Globals.canvas).height());
    recordKeys = Input.store.keys;
    Globals.track.load(Globals.track.baseKeys());
    Globals.root.add(Globals.track.gateRoot());
    Globals.root.add(Globals.track.scenery);
    Assets.setActive(121440268901570L);
    Globals.root.add(Globals.canvas.cameraOrigin);
    Globals.root.lookTarget = Globals.canvas.cameraOrigin;
    resetRound();
    }

  public final void resetRound()
    {
    placeRacers();
    for (int i = 0; i < TRACK_COUNT; ++i)
      {
      lapCount[i] = 0;
      lapTimes[i] = 0L;
      lastLapStart[i] = 0L;
      }
    frameCount = 0;
    // Scans paths[0] from its end, offsets 1 to 49, so it needs at least 49 points; bestIndex
    // keeps the offset of the point nearest the player's kart.
    startIndex = Globals.track.paths[0].length-1;
    float minDist = Float.MAX_VALUE;
    final Vector3 tmp = new Vector3();
    // find the path point nearest to the player's start position
    for (int i = 1; i < 50; ++i)
      {
      tmp.setDifference(Globals.track.paths[0][Globals.track.paths[0].length-i],Globals.karts.get(PLAYER_INDEX).position);
      final float dist = tmp.length();
      if (dist < minDist)
        {
        minDist = dist;
        bestIndex = i;
        }
      }
    Globals.canvas.viewer.follow(Globals.canvas.cameraMatrix);
    final float startY = Globals.karts.get(PLAYER_INDEX).matrix[18];
    Globals.canvas.viewer.translate(startY+40.0F,Globals.karts.get(PLAYER_INDEX).matrix[20]+7.0F,startY+40.0F);
    Globals.canvas.viewer.rotate(0.0F,Globals.karts.get(PLAYER_INDEX).matrix[20]+(7.0F-(startY+40.0F)/12.75F),0.0F);
    // Player's place before countAhead runs: all seven others counted ahead.
    rankCount = 7;
    Globals.phase = 0;
    // A five-second countdown; update leaves phase 0 once the deadline passes.
    timeLeft = 5000;
    Globals.deadline = System.currentTimeMillis()+timeLeft;
    // Largest value, so the first timed lap always becomes the best.
    Globals.bestLap = Long.MAX_VALUE;
    Globals.elapsed = 0L;
    Globals.root.reset();
    }

  /**
   * Racer i sits i steps back along step, shifted by lateral to one side for odd i and the other
   * for even i. Track code 22 uses a wider, tighter grid.
   */
  private void placeRacers()
    {
    Vector3 lateral = new Vector3(Globals.track.eyeStart);
    Vector3 step = new Vector3(Globals.track.lookStart);
    if (targetSlot == 22)
      {
      lateral.scale(22.0F);
      step.scale(-50.0F);
      }
    else
      {
      lateral.scale(15.0F);
      step.scale(-80.0F);
      }
    Vector3 tmp = new Vector3();
    for (int i = 0; i < TRACK_COUNT; i++)
      {
      SceneNode probe;
      if (i == PLAYER_INDEX)
        {
        probe = createNode(spriteFrames[i] | spriteIds[i], 1);
        }
      else
        {
        probe = createNode(spriteFrames[i] | spriteIds[i], 0);
        }
      tracks[i].setProbe(probe);
      tmp.set(step);
      tmp.scale(i);
      // alternate racers to either side of the grid
      if(i % 2 != 0)
        {
        tmp.addLocal(lateral);
        }
      else
        {
        tmp.subtractLocal(lateral);
        }
      // E.g. racer 3 goes to startPos + 3·step + lateral, racer 4 to startPos + 4·step − lateral.
      Globals.karts.get(tracks[i].objectIndex).setPosition(Globals.track.startPos.x+tmp.x, Globals.track.startPos.y+tmp.y, Globals.track.startPos.z+tmp.z, Globals.track.startHeight);
      Globals.karts.get(tracks[i].objectIndex).setVelocity(Globals.laneOffsets[lowByte(spriteFrames[i])]);
      // Only the last pass, the player's, resets the Kart and spriteRenderer and attaches both to
      // the player's track.
      if (i < PLAYER_INDEX)
        {
        ((SpriteRenderer)updatables[i]).reset();
        ((SpriteRenderer)updatables[i]).drifting = 0;
        SpriteRenderer.setFrame(targetSlot);
        }
      else
        {
        ((Kart)updatables[PLAYER_INDEX]).reset();
        spriteRenderer.reset();
        tracks[PLAYER_INDEX].attach(spriteRenderer);
        tracks[TRACK_COUNT-1].attach(updatables[TRACK_COUNT-1]);
        tracks[TRACK_COUNT-1].setRenderer(updatables[TRACK_COUNT-1]);
        }
      Globals.karts.get(tracks[i].objectIndex).update();
      }
    }


  /**
   * 30 ints, 120 bytes; the order must stay in step with loadScores.
   */
  private void saveScores() throws IOException
    {
    final ByteArrayOutputStream str = new ByteArrayOutputStream(120);
    final DataOutputStream data = new DataOutputStream(str);
    for (int i = 0; i < 7; ++i)
      {
      for (int j = 0; j < 4; ++j)
        {
        data.writeInt(scores[i][j]);
        }
      }
    data.writeInt(world);
    data.writeInt(stage);
    final byte[] bytes = str.toByteArray();
    data.close();
    Input.store.write(Globals.recordNames[0], bytes);
    }

  /**
   * Writes slotOrder, which loadProgress reads back into startSlots; 18 ints, 72 bytes.
   */
  private void saveProgress() throws IOException
    {
    final ByteArrayOutputStream str = new ByteArrayOutputStream(72);
    final DataOutputStream data = new DataOutputStream(str);
    for (int i = 0; i < TRACK_COUNT; ++i)
      {
      data.writeInt(slotOrder[i]);
      data.writeInt(progress[i]);
      }
    data.writeInt(pathIndex);
    data.writeInt(pathStep);
    final byte[] bytes = str.toByteArray();
    data.close();
    Input.store.write(Globals.recordNames[1], bytes);
    }

  private void saveFlags() throws IOException
    {
    final ByteArrayOutputStream str = new ByteArrayOutputStream(4);
    final DataOutputStream data;
    (data = new DataOutputStream(str)).writeInt(flags);
    final byte[] bytes = str.toByteArray();
    data.close();
    Input.store.write(Globals.recordNames[2], bytes);
    }

  private static void saveCounters() throws IOException
    {
    final ByteArrayOutputStream str = new ByteArrayOutputStream(24);
    final DataOutputStream data = new DataOutputStream(str);
    for (int n = 0; n < 6; ++n)
      {
      data.writeInt(Globals.settings[n]);
      }
    final byte[] bytes = str.toByteArray();
    data.close();
    Input.store.write(Globals.recordNames[3], bytes);
    }

  private int loadAll()
    {
    // This does not short-circuit: every record is loaded, and one that fails to load falls back
    // to its defaults.
    if (loadScores() == 0 & loadProgress() == 0 & loadFlags() == 0 & loadCounters() == 0)
      {
      return 0;
      }
    return -1;
    }

  /**
   * Scores and progress are written only when something is recorded; any write error stops the
   * remaining writes and gives -1.
   */
  public final int saveAll()
    {
    try
      {
      if (scores[0][0] > 0)
      saveScores();
      if (pathIndex > 0 || pathStep > 0)
      saveProgress();
      saveFlags();
      saveCounters();
      SoundPlayer.flush();
      return 0;
      }
    catch (IOException e)
      {
      return -1;
      }
    }

  /**
   * Counts how many of the seven others are ahead of the player, leaving the player's zero-based
   * place in rankCount. More laps count as ahead; with equal laps, a later checkpoint counts as
   * ahead.
   */
  private void countAhead()
    {
    final int playerGate = ((Kart)updatables[PLAYER_INDEX]).physics.checkpoint;
    rankCount = 0;
    for (int racer = 0; racer < 7; ++racer)
      {
      if (lapCount[racer] <= lapCount[PLAYER_INDEX])
        {
        if (lapCount[racer] != lapCount[PLAYER_INDEX])
          {
          continue;
          }
        final int gate;
        if ((gate = ((SpriteRenderer)updatables[racer]).progress.checkpoint) <= playerGate)
          {
          if (gate != playerGate)
            {
            continue;
            }
          // same checkpoint: compare distances to the midpoint of the next gate
          int next;
          // Two past the player's checkpoint, wrapping to 0 past the end of gates.
          if ((next = playerGate + 2) >= Globals.track.gates.length)
            {
            next = 0;
            }
          final Vector3 mid;
          // gates[next] and gates[next+1] are taken as the ends of a gate; mid becomes its
          // midpoint.
          Vector3.subtractInto(mid = new Vector3(), Globals.track.gates[next + 1], Globals.track.gates[next]);
          mid.scale(0.5F);
          Vector3.addInto(mid, mid, Globals.track.gates[next]);
          final float playerDist = Vector3.distanceSquared(Globals.karts.get(PLAYER_INDEX).position, mid);
          // Only strictly closer counts as ahead, so an equal distance leaves the racer behind the
          // player.
          if (!(Vector3.distanceSquared(Globals.karts.get(racer).position, mid) < playerDist))
            {
            continue;
            }
          }
        }
      ++rankCount;
      }
    }

  /**
   * The first crossing only starts timing; each later one records a lap time. A player crossing
   * after the first is ignored unless halfway is set, and halfway is cleared after each counted
   * lap.
   */
  public final void recordLap(int racer)
    {
    if (racer == PLAYER_INDEX && lapCount[PLAYER_INDEX] > 0 && !((Kart)updatables[PLAYER_INDEX]).halfway)
      {
      return;
      }
    ++lapCount[racer];
    if (lapCount[racer] < 2)
      {
      lastLapStart[racer] = Globals.elapsed;
      return;
      }
    lapTimes[racer] = Globals.elapsed-lastLapStart[racer];
    lastLapStart[racer] = Globals.elapsed;
    if (racer == PLAYER_INDEX)
      {
      ((Kart)updatables[PLAYER_INDEX]).halfway = false;
      if (lapTimes[racer] < Globals.bestLap)
        {
        Globals.bestLap = lapTimes[racer];
        }
      }
    // With the default limit of 2, a racer finishes on its third counted crossing, after two timed
    // laps.
    if(lapCount[racer]>Globals.settings[4])
      {
      finishTimes[racer] = Globals.elapsed;
      if (racer == PLAYER_INDEX)
        {
        // The player's renderer is handed over from the Kart to spriteRenderer, which carries on
        // from the Kart's distance, and the phase becomes finished.
        tracks[PLAYER_INDEX].attach(updatables[PLAYER_INDEX]);
        tracks[PLAYER_INDEX].attach(spriteRenderer);
        spriteRenderer.distance = ((Kart)updatables[PLAYER_INDEX]).distance;
        spriteRenderer.advanceTrack();
        spriteRenderer.resetLap();
        tracks[PLAYER_INDEX].setRenderer(spriteRenderer);
        Globals.phase = 2;
        }
      }
    }

  /**
   * Phase 0 sweeps the camera toward the player until the deadline, then starts the clock and a
   * one-second timer. Phase 1 keeps time and the player's place, and ends at frame 1600. Phase 2
   * waits out five seconds after the player's finish plus any pause before choosing the end
   * screen. Scene culling then runs in every phase.
   */
  public final int update()
    {
    switch(Globals.phase)
      {
      case 0:
      Globals.remaining = Globals.deadline-System.currentTimeMillis();
      if (Globals.remaining < 1L)
        {
        Globals.startTime = System.currentTimeMillis();
        Globals.phase = 1;
        Globals.deadline = System.currentTimeMillis()+1000L;
        Globals.remaining = 1000L;
        Globals.canvas.viewer.follow(Globals.karts.get(tracks[PLAYER_INDEX].objectIndex));
        }
      else
        {
        // Two points just ahead of the player's start on paths[1], raised by 100 and 60, guide
        // CameraSolver.
        Vector3 tmp1 = new Vector3(Globals.track.paths[1][startIndex-(bestIndex+2)]);
        Vector3 tmp2 = new Vector3(Globals.track.paths[1][startIndex-(bestIndex+1)]);
        tmp1.y += 100.0F;
        tmp2.y += 60.0F;
        int back;
        if (bestIndex > 1)
          {
          back = bestIndex-1;
          }
        else
          {
          back = 0;
          }
        cameraPos = CameraSolver.solve(tmp1, tmp2, Globals.karts.get(tracks[PLAYER_INDEX].objectIndex).position, Globals.track.paths[1][startIndex-back], cameraBlend);
        if (cameraBlend < 1.0F)
          {
          // E.g. with 4500 ms left the blend becomes 1 − 4500/9000 = 0.5. Once it reaches 1 it is
          // no longer updated or applied.
          cameraBlend = 1.0F-Globals.remaining/9000.0F;
          updateCamera(cameraPos);
          }
        }
      break;

      case 1:
      // Counts the one-second timer down and stops updating once it reaches zero or below.
      if (Globals.remaining > 0L)
        {
        Globals.remaining = Globals.deadline-System.currentTimeMillis();
        }
      Globals.elapsed = System.currentTimeMillis()-Globals.startTime;
      lapTimes[PLAYER_INDEX] = 0L;
      if (lapCount[PLAYER_INDEX] > 0)
        {
        countAhead();
        }
      // Past 1600 frames the race ends with the player's time taken as now.
      if (frameCount >= 1600)
        {
        finishTimes[PLAYER_INDEX] = Globals.elapsed;
        frameCount = 1600;
        Globals.phase = 2;
        }
      break;

      case 2:
      if (frameCount > 1600)
        {
        frameCount = 1600;
        }
      Globals.elapsed = System.currentTimeMillis()-Globals.startTime;
      if (Globals.elapsed > finishTimes[PLAYER_INDEX]+5000L && !stalled)
        {
        stalled = true;
        }
      if (stalled && !Input.isPaused())
        {
        stalled = false;
        tracks[PLAYER_INDEX].attach(spriteRenderer);
        tracks[PLAYER_INDEX].setRenderer(updatables[PLAYER_INDEX]);
        // frameCount is exactly 1600 after the frame limit or the clamp above; otherwise the race
        // ended by laps and is ranked.
        if (frameCount == 1600)
          {
          onWin();
          }
        else
          {
          onFinishRound();
          }
        }
      break;
      }

    Vector3 pos = new Vector3();
    Vector3 camPos = new Vector3(Globals.root.lookTarget.position);
    Vector3 diff = new Vector3();
    final SceneNode track = Globals.track.gateRoot();
    float closestDist = Float.MAX_VALUE;
    int idx = -1;

    // show only scene parts near the camera
    if (track != null)
      {
      for (int i = 0; i < track.childCount(); i++)
        {
        final SceneNode section = track.child(i);
        section.getPosition(pos);
        Vector3.subtractInto(diff, pos, camPos);
        float f = diff.lengthSquared();
        // Squared distance, so sections within about 2449 units stay visible; gates and racers
        // below use about 1732.
        if (f < 6000000.0f)
          {
          section.visible = true;
          if (section.kind == 1 && f < closestDist)
            {
            closestDist = f;
            idx = i;
            }
          }
        else
          {
          section.visible = false;
          }
        }

      for (int i = 0; i < Globals.track.gateList.childCount(); i++)
        {
        final SceneNode gate = Globals.track.gateList.child(i);
        gate.getPosition(pos);
        Vector3.subtractInto(diff, pos, camPos);
        float f = diff.lengthSquared();
        if (f < 3000000.0f)
          {
          gate.visible = true;
          }
        else
          {
          gate.visible = false;
          }
        }

      // The section after the nearest kind-1 section is always shown, wrapping to 0. If none was
      // in range, idx is -1 and child 0 is shown.
      if (idx < track.childCount()-1)
        {
        track.child(idx+1).visible = true;
        }
      else
        {
        track.child(0).visible = true;
        }

      // Covers racers 0 to 6; the player's probe is left as it is.
      for (int i = 0; i < TRACK_COUNT-1; i++)
        {
        tracks[i].probe.getPosition(pos);
        Vector3.subtractInto(diff, pos, camPos);
        if (diff.lengthSquared() < 3000000.0f)
          {
          tracks[i].probe.visible = true;
          }
        else
          {
          tracks[i].probe.visible = false;
          }
        }
      }

    return 0;
    }

  /**
   * Row-major 4×4: column 2 is the unit direction from target to the player, column 1 is world up,
   * column 0 their cross product, and column 3 the target position.
   */
  private void updateCamera(Vector3 targetPos) {
    eyePos.set(Globals.karts.get(tracks[PLAYER_INDEX].objectIndex).position.x,
              Globals.karts.get(tracks[PLAYER_INDEX].objectIndex).position.y,
              Globals.karts.get(tracks[PLAYER_INDEX].objectIndex).position.z);
    lookDir.set(eyePos.x - targetPos.x, eyePos.y - targetPos.y, eyePos.z - targetPos.z);
    lookDir.normalize();
    viewMatrix[2] = lookDir.x;
    viewMatrix[6] = lookDir.y;
    viewMatrix[10] = lookDir.z;
    upVec.set(0.0f, 1.0f, 0.0f);
    viewMatrix[1] = upVec.x;
    viewMatrix[5] = upVec.y;
    viewMatrix[9] = upVec.z;
    sideVec.setCross(lookDir, upVec);
    viewMatrix[0] = sideVec.x;
    viewMatrix[4] = sideVec.y;
    viewMatrix[8] = sideVec.z;
    viewMatrix[3] = targetPos.x;
    viewMatrix[7] = targetPos.y;
    viewMatrix[11] = targetPos.z;
    viewMatrix[12] = 0.0f;
    viewMatrix[13] = 0.0f;
    viewMatrix[14] = 0.0f;
    viewMatrix[15] = 1.0f;
    Globals.canvas.cameraMatrix.set(viewMatrix);
  }

  /**
   * Must follow onStart, which sets recordKeys and clears saved.
   */
  public final void finish()
   {
    if (saved)
     return;
     
    for(int n = 0; n < TRACK_COUNT; n++)
    {
     finishTimes[n] = 0L;
     lapCount[n] = 0;
     lastLapStart[n] = 0L;
     tracks[n].reset();
    }
    
    Globals.root.remove(Globals.canvas.cameraOrigin);
    Assets.setActive(-1L);
    lapCount[0] = 1;
    
    Globals.gameCanvas.reset();
    Globals.track.reset();
    
    // Keys also listed in Assets.sharedKeys are zeroed before the snapshot is returned.
    for (int n = 0; n < recordKeys.length; n++) 
    {
     for(int m = 0; m < Assets.sharedKeys.length; m++)
      if(recordKeys[n] == Assets.sharedKeys[m])
          recordKeys[n] = 0L;
    }
    
    Input.store.restoreKeys(recordKeys);
    recordKeys = null;
    SoundPlayer.flush();
    saved = true;
   }

  /**
   * Each other racer without a finish time gets one derived from the player's finish time, its
   * time since its last crossing, its speed and the gate count.
   */
  private void computeFinishTimes()
   {
    int k; 
    // estimate finish times of racers that have not finished yet
    for(k = 0; k < 7; k++)
      if (finishTimes[k] == 0L)
        finishTimes[k] = finishTimes[PLAYER_INDEX] + (long) ((Globals.elapsed - lastLapStart[k]) / Globals.karts.get(k).speed * (float) Globals.track.gates.length - lapTimes[PLAYER_INDEX]);
     
    // Nudges equal times apart. E.g. racers 2 and 5 both at 40000: at i = 2 racer 2 becomes 40001,
    // at i = 5 nothing matches, so racer 5 stays ahead. The player is not included.
    for(int i = 0; i < 7; i++)
      for(int j = 0; j < 7; j++)
        if(i != j && finishTimes[i] == finishTimes[j])
          finishTimes[i]++;
   }

  /**
   * A place is the count of strictly faster racers plus the count of later-indexed racers with the
   * same time; e.g. racers 2 and 5 tied with none faster get places 1 and 0. Increments to later
   * indices are wiped when their own pass resets them, so places always form a permutation of 0 to
   * 7.
   */
  private void rankByTime()
   {
    int i, j;
    
    for(i = 0; i < TRACK_COUNT; i++)
      {
       placeCounts[i] = 0;
       for(j = 0; j < TRACK_COUNT; j++)
        if(i != j)
          if(finishTimes[j] < finishTimes[i])
            placeCounts[i]++;
          else
            if(finishTimes[j] == finishTimes[i])
              placeCounts[j]++;
      }
     
    applyRanking();
   }

  /**
   * Same ranking as rankByTime, with more points counting as ahead.
   */
  private void rankByProgress()
   {
    int i, j;
    
    for(i = 0; i < TRACK_COUNT; i++)
     {
      placeCounts[i] = 0;
      for(j = 0; j < TRACK_COUNT; j++)
       if(i != j)
         if (progress[j] > progress[i])
           placeCounts[i]++;
         else
           if(progress[j] == progress[i])
             placeCounts[j]++;
     }
     
    applyRanking();
   }

  /**
   * Rows are places, so a duplicate place would overwrite a row; the rankers give distinct places.
   */
  private void applyRanking()
   {
    for(int i = 0; i < TRACK_COUNT; i++)
     {
      rankRecords[placeCounts[i]][0] = slotOrder[i];
      rankRecords[placeCounts[i]][1] = finishTimes[i];
     }
   }
   
  /**
   * Returns the player's zero-based place.
   */
  private int computeRank()
   {
    int track;

    computeFinishTimes();
    rankByTime();
    if(mode == 1)
      for (track = 0; track < TRACK_COUNT; track++) 
       {
        // Row track is a place here, so [1] gets the points for that place, while progress[track]
        // adds the points for racer track's own place; e.g. a first place adds 30.
        rankRecords[track][1] = scoreValues[track];
        progress[track] += scoreValues[placeCounts[track]];
       }
     
    return placeCounts[PLAYER_INDEX];
   }

  /**
   * Indices of 32 or more are ignored.
   */
  private void setFlag(int index)
    {
    if (index < 32)
      {
      flags |= 1 << index;
      }
    }

  /**
   * Java takes the shift count modulo 32, so index 32 tests bit 0.
   */
  public final boolean isFlagClear(int index)
    {
    if ((flags & 1 << index) == 0)
      {
      return true;
      }
    return false;
    }
    
    private static void onWin() {
        Globals.phase = 0;
        Globals.gameCanvas.setScreen(100);
        Globals.gameCanvas.repaint();
    }

    /**
     * A top-three place, rank 0 to 2, sets the flag for the current track. Mode 1 also tears the
     * race down here.
     */
    private void onFinishRound() {
        rank = computeRank();
        if (rank < 3) {
            setFlag(targetSlot);
        }
        switch (mode) {
            case 0:
                Globals.phase = 0;
                Globals.gameCanvas.setScreen(55);
                Globals.gameCanvas.repaint();
                return;
            case 1:
                Globals.phase = 0;
                Globals.gameCanvas.setScreen(79);
                finish();
                Input.state = 14;
                return;
            case 2:
                Globals.phase = 0;
                Globals.gameCanvas.setScreen(91);
                Globals.gameCanvas.repaint();
                return;
        }
    }

  /**
   * Past the end of a path's row, moves to the next path; past the last path, all progress
   * restarts. targetSlot is then read through currentCode, which uses targetIndex. A failed
   * progress write skips the flag write.
   */
  public final void advanceStage()
    {
    ++pathStep;
    if (pathStep >= order[pathIndex].length)
      {
      ++pathIndex;
      pathStep = 0;
      if (pathIndex >= TRACK_COUNT)
        {
        resetProgress();
        }
      }
    targetSlot = currentCode();
    try
      {
      saveProgress();
      saveFlags();
      }
    catch (IOException e)
      {
      }
    }

  /**
   * Keeps the best award; e.g. a stage at 20000 stays 20000 after recordScore(3) gives 18000. Then
   * moves to the next stage, staying on the last, and saves.
   */
  public final boolean recordScore(int n)
    {
    if (timeTable[n] > scores[world][stage])
      {
      scores[world][stage] = timeTable[n];
      }
    ++stage;
    if (stage >= levelConfig[world][1])
      {
      stage = levelConfig[world][1]-1;
      }
    try
      {
      saveScores();
      }
    catch (IOException e)
      {
      }
    return isComplete(world);
    }

  /**
   * True once every stage of world n has been played.
   */
  private boolean isComplete(int n)
    {
    for (int i = 0; i < levelConfig[n][1]; ++i)
      {
      if (scores[n][i] == -1)
        {
        return false;
        }
      }
    return true;
    }

  /**
   * E.g. world 0 needs 38000: stage awards 30000 and 10000 sum to 40000, enough.
   */
  public final boolean hasEnough(int n)
    {
    if (sumScores(n) >= levelConfig[n][0])
      {
      return true;
      }
    return false;
    }

  private int sumScores(int n)
    {
    int sum = 0;
    for (int i = 0; i < levelConfig[n][1]; ++i)
      {
      if (scores[n][i] != -1)
        {
        sum += scores[n][i];
        }
      }
    return sum;
    }

  // the packed value holds the model index in the high 16 bits and the texture index in the low byte
  public static SceneNode createNode(int n, int kind)
    {
    final int textureIndex = lowByte(n);
    final int modelIndex = n >> 16;
    final long textureKey = Globals.cardSpecTable[textureIndex];
    long modelKey;
    // Kind 0 takes the model from trackRotTable, 1 from cameraTable, any other from wheelTable;
    // the texture key always comes from cardSpecTable.
    if (kind == 0)
      {
      modelKey = Globals.trackRotTable[modelIndex];
      }
    else if (kind == 1)
      {
      modelKey = Globals.cameraTable[modelIndex];
      }
    else
      {
      modelKey = Globals.wheelTable[modelIndex];
      }
    final SceneNode node;
    (node = new SceneNode(Input.store.loadTexture(modelKey))).texture.set(textureKey);
    return node;
    }

  public final boolean isLastWorld()
    {
    if (world == 6)
      {
      return true;
      }
    return false;
    }

  /**
   * Sets all 32 bits, so isFlagClear gives false for every index.
   */
  public final void clearFlags()
    {
    flags = -1;
    }

  /**
   * rankByProgress first writes finish times into the rows; this then replaces them with each
   * racer's points.
   */
  public final void applyProgress()
    {
    rankByProgress();
    for (int i = 0; i < TRACK_COUNT; ++i)
      {
      rankRecords[placeCounts[i]][1] = progress[i];
      }
    }

  /**
   * E.g. world 1, stage 2 reads entries 8 and 10, giving targetSlot 5 and targetIndex 3.
   */
  public final void advanceLevel()
    {
    targetIndex = levelConfig[world][2+stage*3+2];
    targetSlot = levelConfig[world][2+stage*3];
    initSlotOrder(targetIndex);
    }

  /**
   * pathStep must be below its row length here. Standings are rebuilt from the saved ids and
   * points.
   */
  public final void restoreState()
    {
    targetIndex = pathIndex;
    targetSlot = order[pathIndex][pathStep];
    for (int i = 0; i < TRACK_COUNT; ++i)
      {
      slotOrder[i] = startSlots[i];
      rankRecords[i][0] = startSlots[i];
      }
    applyProgress();
    }
  }
