/*
 * Keeps the state of a racing session: init builds eight cars, with index 7 driven by the player
 * through Driver and indexes 0 to 6 by RacerAI, then reads four stores named by
 * Globals.tocardNames (indexes 0 to 3: bestScores, championship progress, trackFlags and
 * Globals.settings). gameMode selects the flow: mode 0 walks the levelRules steps and keeps
 * bestScores, mode 1 walks the cupTracks stages and adds cupPoints, and in mode 2 isLocked reports
 * nothing locked. A race runs as selectCup or selectLevelFromTable, then loadRace, loadTrack and
 * startRace, then updateFrame on every frame through Globals.gameState 0 (countdown), 1 (racing)
 * and 2 (finished), and ends with ranking and finishRace. init must run first, because it
 * allocates every array the other methods use.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;

public final class GameSession extends ManagerBase {

    /**
     * Index of the last point of track curve 0, set by beginRound and used in updateFrame as the
     * base for reading curve 1.
     */
    private int finishIndex = 0;
    /**
     * Distance back from the end of curve 0, from 1 to 49, of the point nearest the player car
     * when a round begins; the countdown camera path is chosen from it.
     */
    private int closestIndex = 0;


    /**
     * Parameter of the countdown camera curve. It is recomputed from countdownLeft only while it
     * is below 1, so the camera view stops updating once it reaches 1.
     */
    private float blend = 0.0f;

    /**
     * Result of the Hermite curve for the current countdown frame; updateCameraView places the
     * camera there.
     */
    private Vector3 cameraTarget;
    private int roundTimeMs;
    /**
     * Set when the post-race fade-out starts and cleared once the fade has ended, so the fade
     * starts only once and the end-of-round handler runs only once per race.
     */
    private boolean promptShown;


    /**
     * Indexed [level][step]. -1 marks a step never played, and any other value is the best prizes
     * entry earned there.
     */
    public int[][] bestScores;
    public int currentLevel;
    public int currentStep;
	/**
	 * Championship row of cupTracks and position within that row; both at 0 means no championship
	 * in progress.
	 */
	public int currentStage;
	public int currentIndex;
	/**
	 * Championship points per car, added by resolvePlacement in mode 1 and cleared when a stage
	 * starts or resets.
	 */
	public int[] cupPoints;
	public int[] savedNameIds;
	/**
	 * One bit per track index, set when the track is unlocked; isTrackLocked tests these bits.
	 */
	public int trackFlags;
	/**
	 * Indexed [place][column]: column 0 holds a car's name id, and column 1 holds a finish time or
	 * a point count depending on which ranking wrote it.
	 */
	public long[][] rankings;
	public int currentCup;
	public int currentTrack;
	public int chosenCar;
	public int gameMode;
	public int lastIndex;
	public int playerPlace;
	public SceneNode[] carNodes;
	public Entity[] carEntities;
	/**
	 * Separate AI that drives the player car once it has finished, swapped in by recordLap and
	 * swapped out again in updateFrame and placeCars.
	 */
	private RacerAI leaderAI;
	/**
	 * carTypes keeps only the low byte of each car's packed value, while carVariants keeps the
	 * whole packed value; the appearance index is read from its high 16 bits.
	 */
	private int[] carTypes;
	private int[] carVariants;
	private int[] nameIds;
	/**
	 * Globals.raceTime at the moment each car completed its final lap, or 0 while it has not
	 * finished.
	 */
	public long[] finishTimes;
	public int placement;
	public int[] lapCounts;
	public long[] lapDurations;
	public long[] lastLapTimes;
	/**
	 * Once it reaches 1600 while racing, the race ends and the onWin path is taken instead of
	 * onRoundEnd.
	 */
	public int progressCounter;

	/**
	 * Place of each car, where 0 is first, filled by rankByFinish or rankByPoints.
	 */
	private int[] rankPositions;
	/**
	 * The scene cache key array captured at startRace; finishRace releases its entries.
	 */
	private long[] savedRecords;
	/**
	 * Allocates every per-car array, the camera buffers and the eight car nodes, then loads the
	 * saved stores; it always returns 0, even when a load falls back to defaults.
	 */
	public final int init() {
		cameraTarget = new Vector3();
		bestScores = new int[7][4];
        rankings = new long[8][2];
		cupPoints = new int[8];
		savedNameIds = new int[8];
		new Vector3();
		carNodes = new SceneNode[8];
		carEntities = new Entity[8];
		carTypes = new int[8];
		carVariants = new int[8];
		finishTimes = new long[8];
		nameIds = new int[8];
		rankPositions = new int[8];
		cameraEye = new Vector3();
        viewDirection = new Vector3();
        rightDirection = new Vector3();
        upDirection = new Vector3();
        viewMatrix = new float[16];
		promptShown = false;
		int i = 0;

		while(true) {
			// This exit branch runs after all eight cars are built, so the lap arrays, the
			// settings array and the saved data are created only once.
			if(i >= 8) {
				this.lapCounts = new int[8];
				this.lapDurations = new long[8];
				this.lastLapTimes = new long[8];
				// This is allocated before loadAll, because loadSettings writes into it.
				Globals.settings = new int[6];
				this.loadAll();
				return 0;
			}

			// Each car node sits under the scene root with its own index, and that index later
			// fetches the matching graph node for positions and presets.
			this.carNodes[i] = new SceneNode();
			this.carNodes[i].init(Globals.sceneRoot, null, i);
			Globals.graph.addNode(this.carNodes[i]);
			// Car 7 is the player. It gets a Driver plus a separate RacerAI used after it
			// finishes.
			if(i == 7) {
				this.carEntities[i] = new Driver();
				((Driver)this.carEntities[i]).bind(Globals.graph.getNode(this.carNodes[i].index));
				this.leaderAI = new RacerAI();
				this.leaderAI.init(Globals.graph.getNode(this.carNodes[i].index));
			} else {
				this.carEntities[i] = new RacerAI();
				((RacerAI)this.carEntities[i]).init(Globals.graph.getNode(this.carNodes[i].index));
			}

			// Links the behaviour to the node, attaches a NodeSync that points back at the node,
			// and registers the node as an actor.
			this.carNodes[i].addEntity(this.carEntities[i]);
			NodeSync sync = new NodeSync();
			sync.node = this.carNodes[i];
			this.carNodes[i].addSync(sync);
			Globals.actors.add(this.carNodes[i]);
			++i;
		}
	}

	/**
	 * Reads one int of unlock bits. A missing store sets the default unlocks, and a short or
	 * unreadable store (EOFException is an IOException) also resets them but returns -1.
	 */
	private int loadTracks() {
		try {
			byte[] data;
			if((data = SceneCache.readStore(Globals.tocardNames[2])) != null) {
				ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
				DataInputStream input = new DataInputStream(byteStream);
				this.trackFlags = input.readInt();
				input.close();
				ByteUtils.release();
			} else {
				this.resetTracks();
			}

			return 0;
		} catch (IOException ex) {
			this.resetTracks();
			return -1;
		}
	}

	/**
	 * Reads six ints in index order. When the store is missing or a read fails, entries 0, 1, 2, 3
	 * and 5 get defaults, and entry 4 keeps whatever it held (0 from init, or the value already
	 * read).
	 */
	private static int loadSettings() {
		try {
			byte[] data;
			if((data = SceneCache.readStore(Globals.tocardNames[3])) == null) {
				Globals.settings[0] = 0;
				Globals.settings[1] = 0;
				Globals.settings[3] = 1;
                Globals.settings[2] = 1;
                Globals.settings[5] = 2;
			} else {
				ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
				DataInputStream input = new DataInputStream(byteStream);

				for(int i = 0; i < 6; ++i) {
					Globals.settings[i] = input.readInt();
				}

				input.close();
				ByteUtils.release();
			}

			return 0;
		} catch (IOException ex) {
			Globals.settings[0] = 0;
			Globals.settings[1] = 0;
			Globals.settings[3] = 1;
			Globals.settings[2] = 1;
			Globals.settings[5] = 2;
			return -1;
		}
	}

	/**
	 * The layout matches saveBestScores: 28 ints in level-major order, then the level and the
	 * step, 30 ints or 120 bytes in all.
	 */
	private int loadBestScores() {
		try {
			byte[] data;
			if((data = SceneCache.readStore(Globals.tocardNames[0])) == null) {
				this.resetCareer();
			} else {
				ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
				DataInputStream input = new DataInputStream(byteStream);

				int level;
				for(level = 0; level < 7; ++level) {
					for(int step = 0; step < 4; ++step) {
						this.bestScores[level][step] = input.readInt();
					}
				}

				this.currentLevel = input.readInt();
				this.currentStep = input.readInt();
				input.close();
				ByteUtils.release();
			}

			return 0;
		} catch (IOException ex) {
			this.resetCareer();
			return -1;
		}
	}

	/**
	 * The name ids are read into savedNameIds rather than nameIds; restoreState copies them over
	 * when a saved championship resumes.
	 */
	private int loadChampionship() {
		try {
			byte[] data;
			if((data = SceneCache.readStore(Globals.tocardNames[1])) != null) {
				ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
				DataInputStream input = new DataInputStream(byteStream);

				for(int i = 0; i < 8; ++i) {
					this.savedNameIds[i] = input.readInt();
					this.cupPoints[i] = input.readInt();
				}

				this.currentStage = input.readInt();
				this.currentIndex = input.readInt();
				input.close();
				ByteUtils.release();
			} else {
				this.resetChampionship();
			}

			return 0;
		} catch (IOException ex) {
			this.resetChampionship();
			return -1;
		}
	}

	/**
	 * Deletes the stored scores and marks all 28 steps as unplayed (-1). initNameIds(0) then gives
	 * the rivals ids 22 to 28.
	 */
	public final void resetCareer() {
		SceneCache.deleteStore(Globals.tocardNames[0]);

		int step;
		for(int level = 0; level < 7; ++level) {
			for(step = 0; step < 4; ++step) {
				this.bestScores[level][step] = -1;
			}
		}

		this.currentStep = 0;
		this.currentLevel = 0;
		this.initNameIds(0);
	}

	/**
	 * Only the points, stage and index are cleared here; savedNameIds keeps its old values until
	 * selectCup or loadChampionship writes it.
	 */
	public final void resetChampionship() {
		SceneCache.deleteStore(Globals.tocardNames[1]);

		for(int i = 0; i < 8; ++i) {
			this.cupPoints[i] = 0;
		}

		this.currentIndex = 0;
		this.currentStage = 0;
		this.initNameIds(1);
	}

	private void resetTracks() {
		// trackFlags is cleared before the default unlocks, so any earlier bits are dropped.
		SceneCache.deleteStore(Globals.tocardNames[2]);
		this.trackFlags = 0;
		// A fresh profile starts with tracks 7, 9 and 14 unlocked.
		this.unlockTrack(7);
		this.unlockTrack(9);
		this.unlockTrack(14);
	}

	/**
	 * The argument is used as an index into Globals.tocardNames. For 1 and 0, progress held in
	 * memory answers true first; otherwise the answer is whether that store exists. For example,
	 * with bestScores[0][0] at -1, an argument of 0 returns whatever storeExists reports.
	 */
	public final boolean isUnlocked(int rs) {
	    switch (rs) {
            case 1:
                if(this.currentStage > 0 || this.currentIndex > 0) {
                    return true;
                }
                break;

            case 0:
                if(this.bestScores[0][0] > 0) {
                    return true;
                }
                break;
        }

		return SceneCache.storeExists(Globals.tocardNames[rs]);
	}

	public final boolean isGameMode(int value) {
		if(this.gameMode == value) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Mode 0 defers to checkStarChain. Mode 1 locks every stage after the current one: with
	 * currentStage 2, stage 3 is locked and stage 2 is not. Any other mode locks nothing.
	 */
	public final boolean isLocked(int rs) {
		switch (gameMode) {
			case 0:
				return this.checkStarChain(rs);
			case 1:
				if(currentStage < rs) {
					return true;
				}

				return false;
			case 2:
				return false;
			default:
				return false;
		}
	}

	// True while the levels before the given one lack enough stars
	private final boolean checkStarChain(int level) {
		// Levels 1 and 2 both depend on level 0, level 3 needs either 1 or 2, levels 4 and 5
		// depend on 3, and level 6 needs either 4 or 5. Level 0 and values outside 1 to 6 are
		// never locked.
		switch (level) {
			case 1:
			case 2:
				if(!hasEnoughStars(0)) {
					return true;
				}

				return false;
			case 3:
				if(!hasEnoughStars(1) && !hasEnoughStars(2)) {
					return true;
				}

				return false;
			case 4:
			case 5:
				if(!hasEnoughStars(3)) {
					return true;
				}

				return false;
			case 6:
				if(!hasEnoughStars(4) && !hasEnoughStars(5)) {
					return true;
				}

				return false;
			default:
				return false;
		}
	}

	/**
	 * In mode 0 the answer comes from star totals; any mode other than 0 and 1 returns false.
	 */
	public final boolean isCompleted(int stage) {
		switch(this.gameMode) {
		case 0:
			return this.checkStepRequirement(stage);
		case 1:
			// In mode 1 a stage is open if it is before the current stage, or if it is the
			// current stage with its last step reached.
			if(this.currentStage <= stage && (this.currentStage != stage || this.currentIndex != cupTracks[this.currentStage].length - 1)) {
				return false;
			}

			return true;
		default:
			return false;
		}
	}

	/**
	 * Levels 1 and 2 share one result, as do levels 4 and 5: either one having enough stars is
	 * enough. Stages outside 0 to 6 return true.
	 */
	private boolean checkStepRequirement(int stage) {
		switch (stage) {
			case 0:
				return hasEnoughStars(0);
			case 1:
			case 2:
				if(!hasEnoughStars(1) && !hasEnoughStars(2)) {
					return false;
				}

				return true;
			case 3:
				return hasEnoughStars(3);
			case 4:
			case 5:
				if(!hasEnoughStars(4) && !hasEnoughStars(5)) {
					return false;
				}

				return true;
			case 6:
				return hasEnoughStars(6);
			default:
				return true;
		}
	}

	/**
	 * A tie with the player still counts as leading, since only a strictly higher total fails. On
	 * failure currentIndex is also reset to 0.
	 */
	public final boolean playerLeads() {
		for(int i = 0; i < 7; ++i) {
			if(this.cupPoints[i] > this.cupPoints[7]) {
				this.currentIndex = 0;
				return false;
			}
		}

		return true;
	}

	/**
	 * Moves to the next stage, clears the points and gives the new stage its rival ids. Past stage
	 * 7 the stage goes back to 7 and false is returned, with index and points still cleared. A
	 * failed save is ignored.
	 */
	public final boolean advanceCup() {
        boolean value = true;

        currentStage++;
		this.currentIndex = 0;

		for (int i = 0; i < 8; i++) {
			this.cupPoints[i] = 0;
		}

		if(this.currentStage < 8) {
			this.initNameIds(this.currentStage);
		} else {
			this.currentStage--;
			value = false;
		}

		try {
			this.saveChampionship();
		} catch (IOException ex) {

		}

		return value;
	}

	/**
	 * The result is the track's sceneTable row, then raceIds, then one pair per car: the car model
	 * id and the appearance id.
	 */
	private long[] buildSceneData(int cell) {
		long[] ids = new long[GameScene.sceneTable[cell].length + GameScene.raceIds.length + carTypes.length + carVariants.length];
		System.arraycopy(GameScene.sceneTable[cell], 0, ids, 0, GameScene.sceneTable[cell].length);
		System.arraycopy(GameScene.raceIds, 0, ids, GameScene.sceneTable[cell].length, GameScene.raceIds.length);
		int start = GameScene.raceIds.length + GameScene.sceneTable[cell].length;
        int index = 0;

		// Each car adds its model id and its appearance id
		for(int pos = start; pos < ids.length; pos++) {
		    ids[pos] = (index == 7) ? Globals.playerCarIds[carTypes[index]] : Globals.aiCarIds[carTypes[index]];
			ids[++pos] = Globals.appearanceIds[carVariants[index] >> 16];
            index++;
		}

		return ids;
	}

	public final int currentStepCode() {
	    return cupTracks[this.currentStage][this.currentIndex];
	}

	/**
	 * For example, 0x100003 gives type 3.
	 */
	static int carType(int value) {
		return value & 255;
	}

	/**
	 * The carIds entry with the same high 16 bits as the value.
	 */
	static int carId(int value) {
		// Each high 16-bit value in carIds occurs once, from 0 to 0x39, so at most one entry
		// matches. For example, 0x150000 returns 0x150006, any value below 0x10000 returns 1, and
		// a value with no match comes back unchanged.
		for(int s = 0; s < carIds.length; ++s) for(int k = 0; k < carIds[s].length; ++k) if(carIds[s][k] >> 16 == value >> 16) return carIds[s][k];
		return value;
	}

	private static int identity(int value) {
        return value;
	}

	/**
	 * Fills car slots 0 to 6 for the given cup: three distinct rival entries, two copies each,
	 * plus one copy of the player's car at a random slot, while slot 7 always gets the player's
	 * car.
	 */
	private void assignCars(int cup, int playerCar) {
		int carCount = carIds[cup].length;
		int typeCount = cupCarTypes[cup].length;
		boolean[] usedSlots = new boolean[carCount];

		// Reset the used slots array
		for (int i = 0; i < carCount; i++) {
			usedSlots[i] = false;
		}

		int[] rivalCars = new int[6];
		// Pick three random entries of the cup, each stored twice
		for (int position = 0; position < 6; position += 2) {
			int slot = Engine.random.nextInt(carCount);

			// A cup with four or more carCupTypes entries (only cup 3) rejects any entry of the
			// player's type and, after a pick, blocks every slot of that type; other cups reject
			// only the player's exact entry and block only the picked slot.
			if ((typeCount >= 4 && carType(carIds[cup][slot]) == carType(playerCar)) ||
					(typeCount < 4 && carIds[cup][slot] == playerCar) ||
					usedSlots[slot]) {
				position -= 2; // Retry this position
				continue;
			}

			rivalCars[position] = carIds[cup][slot];
			rivalCars[position + 1] = rivalCars[position];

			if (typeCount < 4) {
				usedSlots[slot] = true;
			} else {
				// Match and lock all slots that share type index
				for (int i = 0; i < carCount; i++) {
					if (carType(carIds[cup][i]) == carType(rivalCars[position])) {
						usedSlots[i] = true;
					}
				}
			}
		}

		// Place the given car in a random slot and in the player's slot
		this.lastIndex = Engine.random.nextInt(7);
		this.carTypes[lastIndex] = carType(playerCar);
        this.carTypes[7] = carType(playerCar);
        this.carVariants[lastIndex] = identity(playerCar);
        this.carVariants[7] = identity(playerCar);

		// Randomly assign the remaining car slots
		for (int position = 0; position < 7; position++) {
			if (position == lastIndex) {
				continue;
			}

			// Every carIds entry is positive, so a zero in rivalCars marks a copy already handed
			// out and the pick is retried; the six remaining slots take the six copies in random
			// order.
			int randomPick = Engine.random.nextInt(6);
			if (rivalCars[randomPick] > 0) {
				this.carTypes[position] = carType(rivalCars[randomPick]);
                this.carVariants [position]  = identity(rivalCars[randomPick]);
				rivalCars[randomPick] = 0;
			} else {
				position--; // Retry this position
			}
		}
	}

	/**
	 * When progress exists, restoreState sets currentCup to currentStage, so the argument is
	 * replaced in that case.
	 */
	public final void selectCup(int cup) {
		this.currentCup = cup;

		/* Start fresh unless a saved state is present: */
		if(this.currentStage <= 0 && this.currentIndex <= 0) {
			this.initNameIds(cup);
			this.currentTrack = cupTracks[this.currentCup][0];

			for(int i = 0; i < 8; ++i) {
				this.savedNameIds[i] = this.nameIds[i];
				this.rankings[i][0] = this.nameIds[i];
				this.rankings[i][1] = 0L;
				this.cupPoints[i] = 0;
			}
		} else {
			this.restoreState();
		}
	}

	private void initNameIds(int cup) {
		// Cars 0..6 get 22 + cup*8 + i. For example cup 1 gives 30..36. Car 7 always gets
		// 21.
		for (int i = 0; i < 7; i++) {
			this.nameIds[i] = 22 + cup * 8 + i;
		}

		this.nameIds[7] = 21;
	}

	/**
	 * Always returns 0; the scene loads through Engine.sceneCache.startLoad, and in mode 0
	 * currentTrack must already have been set, for example by selectLevelFromTable.
	 */
	public final int loadRace() {
		if (this.gameMode == 0) {
			// Each step of a levelRules row is a triple starting at 2 + step*3. Its first value is
			// the track and its third is the cup. For example level 0, step 1 reads track 2 and
			// cup 5.
			this.currentCup = levelRules[this.currentLevel][2 + this.currentStep * 3 + 2];
		}

		// The page's car value is packed another way: race the carIds entry with its high 16 bits.
		// Cars are assigned before mode 2 recomputes nameIds for the same cup.
		this.assignCars(this.currentCup, carId(this.chosenCar));
		if(this.gameMode == 2) {
			this.initNameIds(this.currentCup);
		}

		long[] ids = this.buildSceneData(this.currentTrack);
		// The flag is cleared before the load starts; loadTrack sets it again once the track
		// geometry is built.
		GameScene.trackLoaded = false;
		Engine.sceneCache.startLoad(ids);
		return 0;
	}

	public final void loadTrack() {
		// Builds the track from the same sceneTable row whose ids loadRace asked the cache to
		// load.
		Globals.track.load(GameScene.sceneTable[this.currentTrack]);
		GameScene.trackLoaded = true;
	}

	/**
	 * Clears finished so that the next finishRace call does its work, then attaches the track, the
	 * background named by entry 5 of the track's row, the entity scene and its camera, and only
	 * then calls beginRound to place the cars.
	 */
	public final void startRace() {
		this.finished = false;
		this.savedRecords = Engine.sceneCache.keys;
		Globals.track.attachAppearances();
		Globals.sceneRoot.addChild(Globals.track.getRoot());
		GameScene.loadBackground(GameScene.sceneTable[this.currentTrack][5]);
		Globals.sceneRoot.addChild(Globals.scene.entityScene.root);
		Globals.sceneRoot.setActiveCamera(Globals.scene.entityScene.camera);
		Globals.screen.start();
		this.beginRound();
	}

	/**
	 * placeCars runs before the nearest-point search below, because that search uses the player
	 * car's new position.
	 */
	public final void beginRound() {
		this.placeCars();
        for (int i = 0; i < 8; i++) {
            lapCounts[i] = 0;
            lapDurations[i] = 0L;
            lastLapTimes[i] = 0L;
        }
		this.progressCounter = 0;
		// finishIndex comes from curves[0] but also indexes curves[1] in updateFrame, so
		// both lists need at least that many points.
		this.finishIndex = Globals.track.curves[0].length - 1;
		float minDist = Float.MAX_VALUE;
		float currentDist = 0.0f;
		Vector3 tempVector = new Vector3();
		// Find the track point near the end that is closest to the player
		for (int i = 1; i < 50; i++) {
			int idx = Globals.track.curves[0].length - i;
			Vector3 point = Globals.track.curves[0][idx];
			tempVector.setDifference(point, Globals.graph.getNode(7).position);
			currentDist = tempVector.lengthSquared();
			if (currentDist < minDist) {
				this.closestIndex = i;
				minDist = currentDist;
			}
		}
		Globals.scene.chaseCamera.attachTransform(Globals.scene.transform);
		float sideOffset = Globals.graph.getNode(7).params[18];

		// Both offsets grow with params[18] of the player car. For example, with params[18] at 10
		// the follow offset is 50 sideways and back, and the look height is params[20] + 7 -
		// 50/12.75, about params[20] + 3.08.
		Globals.scene.chaseCamera.setFollowOffset(sideOffset + 40.0F, Globals.graph.getNode(7).params[20] + 7.0F, sideOffset + 40.0F);
		Globals.scene.chaseCamera.setLookOffset(0.0F, Globals.graph.getNode(7).params[20] + (7.0F - (sideOffset + 40.0F) / 12.75F), 0.0F);
		// The player starts counted in last place until countPlacement runs.
		this.placement = 7;
		Globals.gameState = 0;
		// This is a 5 s countdown. bestLap starts at Long.MAX_VALUE so the first timed lap always
		// becomes the best lap.
		this.roundTimeMs = 5000;
		Globals.countdownEnd = System.currentTimeMillis() + this.roundTimeMs;
		Globals.bestLap = Long.MAX_VALUE;
		Globals.raceTime = 0L;
	}

	private void placeCars() {
        final int LANES    = 8;    // total sprites / racers
        final int STAGGER  = 2;    // alternation per lane

        Vector3 formation = new Vector3(Globals.track.sideVector);
        Vector3 dir       = new Vector3(Globals.track.tangent);
        // Track 22 uses a tighter grid: 22 sideways and 50 back, instead of 15 and 80.
        formation.scale(currentTrack == 22 ? 22 : 15);
        dir    .scale(currentTrack == 22 ? -50 : -80);
        Vector3 laneOffset = new Vector3();

        /* Build pack ------------------------------------------------------ */
        for (int i = 0; i < LANES; i++) {
            Group carGroup;

            if (i == 7) {
                carGroup = createCarGroup(carTypes[i] | carVariants[i], 1);
            } else {
                carGroup = createCarGroup(carTypes[i] | carVariants[i], 0);
            }

            carNodes[i].setGroup(carGroup);
            // Car i sits i steps back along the tangent, with even cars on one side and odd cars
            // on the other. On a track other than 22, car 0 is 15 units to the side of endPoint,
            // car 3 is 240 back and 15 to the other side, and car 7 is 560 back.
            laneOffset.set(dir);

            /* add lane offset ------------------------------------------------- */
            laneOffset.scale(i);

            /* alternate sides ------------------------------------------------ */
            if (i % STAGGER != 0) laneOffset.add(formation);
            else laneOffset.subtract(formation);

            Globals.graph.getNode(carNodes[i].index).place(
                    Globals.track.endPoint.x + laneOffset.x,
                    Globals.track.endPoint.y + laneOffset.y,
                    Globals.track.endPoint.z + laneOffset.z,

                    Globals.track.startAngle);
            // The preset is loaded after place, and the node's own reset comes last, after the
            // behaviour reset below.
            Globals.graph.getNode(carNodes[i].index).loadPreset(carTypes[i]);

            /* Give AI ----------------------------------------------------- */
            if (i < 7) {
                ((RacerAI) carEntities[i]).reset();
                ((RacerAI) carEntities[i]).difficulty = 0;
                RacerAI.setSpeedFactor(this.currentTrack);
            } else {
                ((Driver) carEntities[7]).reset();

                this.leaderAI.reset();

                // A previous race may have left leaderAI on the player car, so both behaviours are
                // detached and only the Driver is attached again.
                carNodes[7].detachEntity(this.leaderAI);
                carNodes[7].detachEntity(carEntities[7]);
                carNodes[7].addEntity(carEntities[7]);
            }

            Globals.graph.getNode(carNodes[i].index).reset();
		}
	}

	/**
	 * Writes the same 30 ints, 120 bytes, in the order that loadBestScores reads them.
	 */
	private void saveBestScores() throws IOException {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream(120);
		DataOutputStream output = new DataOutputStream(byteStream);

		for(int level = 0; level < 7; ++level) {
			for(int step = 0; step < 4; ++step) {
				output.writeInt(this.bestScores[level][step]);
			}
		}

		output.writeInt(this.currentLevel);
		output.writeInt(this.currentStep);
		byte[] data = byteStream.toByteArray();
		output.close();
		Engine.sceneCache.saveStore(Globals.tocardNames[0], data);
	}

	private void saveChampionship() throws IOException {
		// 8 pairs plus stage and index, at 4 bytes each, is 72 bytes. loadChampionship reads the
		// second int of each pair back into cupPoints.
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream(72);
		DataOutputStream output = new DataOutputStream(byteStream);

		for(int i = 0; i < 8; ++i) {
			output.writeInt(this.nameIds[i]);
			output.writeInt(this.cupPoints[i]);
		}

		output.writeInt(this.currentStage);
		output.writeInt(this.currentIndex);
		byte[] data = byteStream.toByteArray();
		output.close();
		Engine.sceneCache.saveStore(Globals.tocardNames[1], data);
	}

	/**
	 * A single int of unlock bits, 4 bytes, read back by loadTracks.
	 */
	private void saveTracks() throws IOException {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream(4);
		DataOutputStream output = new DataOutputStream(byteStream);
		output.writeInt(this.trackFlags);
		byte[] data = byteStream.toByteArray();
		output.close();
		Engine.sceneCache.saveStore(Globals.tocardNames[2], data);
	}

	/**
	 * Six ints, 24 bytes, in the index order that loadSettings reads.
	 */
	private static void saveSettings() throws IOException {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream(24);
		DataOutputStream output = new DataOutputStream(byteStream);

		for(int i = 0; i < 6; ++i) {
			output.writeInt(Globals.settings[i]);
		}

		byte[] data = byteStream.toByteArray();
		output.close();
		Engine.sceneCache.saveStore(Globals.tocardNames[3], data);
	}

	private int loadAll() {
		// Every loader runs; a loader that fails falls back to its defaults, and -1 is returned.
		return this.loadBestScores() == 0 & this.loadChampionship() == 0 & this.loadTracks() == 0 & loadSettings() == 0?0:-1;
	}

	/**
	 * The scores store is written only when bestScores[0][0] is positive, and the championship
	 * store only when there is progress; tracks and settings are always written. The first
	 * IOException skips the remaining saves and returns -1.
	 */
	public final int saveAll() {
		try {
			if(this.bestScores[0][0] > 0) {
				this.saveBestScores();
			}

			if(this.currentStage > 0 || this.currentIndex > 0) {
				this.saveChampionship();
			}

			this.saveTracks();
			saveSettings();
			ByteUtils.release();
			return 0;
		} catch (IOException ex) {
			return -1;
		}
	}

	/**
	 * Counts the AI cars ahead of the player: those on more laps, those on the same lap with a
	 * higher segment, and, on the same segment, those nearer the midpoint of outline points two
	 * and three ahead. For example, with the player on segment 10, both cars are measured to the
	 * midpoint of outlinePoints[12] and [13].
	 */
	private void countPlacement() {
		/* Count racers ahead (excluding player) */
		int tgtIdx = ((Driver)carEntities[7]).car.segment;
		placement = 0;

		for (int i = 0; i < 7; i++) {
			if (this.lapCounts[i] > this.lapCounts[7]) {
				placement++;
				continue;
			} else if (this.lapCounts[i] != this.lapCounts[7]) {
				continue;
			}

			int shortestPath = ((RacerAI)carEntities[i]).car.segment;

			if (shortestPath > tgtIdx) {
				placement++;
				continue;
			} else if (shortestPath != tgtIdx) {
				continue;
			}

			int wpIdx = tgtIdx + 2;
			if (wpIdx >= Globals.track.outlinePoints.length) {
				wpIdx = 0;
			}

			Vector3 mid = new Vector3();
			Vector3.differenceTo(mid, Globals.track.outlinePoints[wpIdx + 1], Globals.track.outlinePoints[wpIdx]);
			mid.scale(0.5f);
			Vector3.sumTo(mid, mid, Globals.track.outlinePoints[wpIdx]);

			float playerDistance = Vector3.distance(Globals.graph.getNode(7).position, mid);
			float aiDistance = Vector3.distance(Globals.graph.getNode(i).position, mid);
			if (aiDistance < playerDistance) {
				placement++;
			}
		}
	}

	public final void recordLap(int carIndex) {
		// After the player's first crossing, a crossing counts only while the Driver reports
		// halfway; halfway is cleared on every timed player lap below.
		if (carIndex == 7 && this.lapCounts[7] > 0 && !((Driver)this.carEntities[7]).halfway) {
			return;
		}

		this.lapCounts[carIndex]++;
		// The first crossing only starts timing. With settings[5] = 2 the third crossing
		// finishes the race, which makes two timed laps.
		if (this.lapCounts[carIndex] < 2) {
			this.lastLapTimes[carIndex] = Globals.raceTime;
			return;
		}

		/* Record this lap's duration */
		this.lapDurations[carIndex] = Globals.raceTime - this.lastLapTimes[carIndex];
		this.lastLapTimes[carIndex] = Globals.raceTime;

		if (carIndex == 7) {
			((Driver)this.carEntities[7]).halfway = false;
			if(this.lapDurations[carIndex] < Globals.bestLap) {
				Globals.bestLap = this.lapDurations[carIndex];
				System.currentTimeMillis();
			}
		}

		// At the final crossing the car's finish time is fixed. For the player, leaderAI takes
		// over from the Driver's waypoint and the state moves to 2; an AI car only records its
		// time.
		if (this.lapCounts[carIndex] == Globals.settings[5] + 1) {
			this.finishTimes[carIndex] = Globals.raceTime;
			if(carIndex == 7) {
				this.carNodes[7].detachEntity(this.carEntities[7]);
				this.carNodes[7].detachEntity(this.leaderAI);
				this.leaderAI.wpIndex = ((Driver)this.carEntities[7]).waypointIndex;
				this.leaderAI.findNearestWaypoint();
				this.leaderAI.slowAfterFinish();
				this.carNodes[7].addEntity(this.leaderAI);
				Globals.gameState = 2;
			}
		}
	}

	/**
	 * Runs one frame of the race state machine and always returns 0.
	 */
	public final int updateFrame() {
		switch(Globals.gameState) {
		case 0:
			Globals.countdownLeft = Globals.countdownEnd - System.currentTimeMillis();
			if(Globals.countdownLeft < 1L) {
				Globals.raceStart = System.currentTimeMillis();
				Globals.gameState = 1;
				// A further 1000 ms stays in countdownLeft after the start. It is counted down only while
				// positive.
				Globals.countdownEnd = System.currentTimeMillis() + 1000L;
				Globals.countdownLeft = 1000L;
				Globals.scene.chaseCamera.attachCar(Globals.graph.getNode(this.carNodes[7].index));
			} else {
				// Both control points lie behind the finish on curve 1 and are lifted by 100 and
				// 60 units. For example, with finishIndex 199 and closestIndex 3 they are points
				// 194 and 195, and the end point is 197, since offset is 2. The indexes need
				// finishIndex at least closestIndex + 2.
				Vector3 first = new Vector3(Globals.track.curves[1][this.finishIndex - (this.closestIndex + 2)]);
				Vector3 second = new Vector3(Globals.track.curves[1][this.finishIndex - (this.closestIndex + 1)]);
				first.y += 100.0F;
				second.y += 60.0F;
				int offset = 0;
				if(this.closestIndex > 1) {
					offset = this.closestIndex - 1;
				}

				this.cameraTarget = TrackMesh.hermite(first, second, Globals.graph.getNode(this.carNodes[7].index).position, Globals.track.curves[1][this.finishIndex - offset], this.blend);
				if(this.blend < 1.0F) {
					// The curve above uses the blend from the previous frame. With the 5000 ms
					// countdown, blend is about 0.44 on the first update and reaches 1 as
					// countdownLeft reaches 0.
					this.blend = 1.0F - Globals.countdownLeft / 9000.0F;
					this.updateCameraView(this.cameraTarget);
				}
			}
			break;
		case 1:
			if(Globals.countdownLeft > 0L) {
				Globals.countdownLeft = Globals.countdownEnd - System.currentTimeMillis();
			}

			// raceTime counts from the end of the countdown; placement is counted only after the
			// player's first crossing.
			Globals.raceTime = System.currentTimeMillis() - Globals.raceStart;
			this.lapDurations[7] = 0L;
			if(this.lapCounts[7] > 0) {
				this.countPlacement();
			}

			if(this.progressCounter >= 1600) {
				this.finishTimes[7] = Globals.raceTime;
				this.progressCounter = 1600;
				Globals.gameState = 2;
			}
			break;
		case 2:
			// The clamp means any count above 1600 also leads to onWin below.
			if(this.progressCounter > 1600) {
				this.progressCounter = 1600;
			}

			Globals.raceTime = System.currentTimeMillis() - Globals.raceStart;
			// The fade-out starts 5000 ms after the player finished.
			if(Globals.raceTime > this.finishTimes[7] + 5000L && !this.promptShown) {
				Engine.startFadeOut(16, 0);
				this.promptShown = true;
			}

			// Once the fade ends, the Driver goes back on the player car before the end-of-round
			// handler runs.
			if(this.promptShown && !Engine.isFading()) {
				this.promptShown = false;
				this.carNodes[7].detachEntity(this.leaderAI);
				this.carNodes[7].addEntity(this.carEntities[7]);
				if(progressCounter == 1600) {
					onWin();
				} else {
					onRoundEnd();
				}
			}
		}

		return 0;
	}

	/**
	 * Buffers allocated in init and reused by every updateCameraView call.
	 */
	private Vector3 cameraEye;
	private Vector3 viewDirection;
	private Vector3 rightDirection;
	private Vector3 upDirection;
	private float[] viewMatrix;

	/**
	 * Builds a camera transform whose Z axis points from the given point to the player car, with
	 * an up axis and a right axis making an orthonormal frame placed at the given point. The 16
	 * values are in row-major order, as Transform.set reads them.
	 */
	private void updateCameraView(Vector3 lookAtPosition) {

		// 1. Take the player car's position
		this.cameraEye.set(Globals.graph.getNode(this.carNodes[7].index).position.x,
				Globals.graph.getNode(this.carNodes[7].index).position.y,
				Globals.graph.getNode(this.carNodes[7].index).position.z);

		// 2. Direction from the given point to the car
		this.viewDirection.set(
				this.cameraEye.x - lookAtPosition.x,
				this.cameraEye.y - lookAtPosition.y,
				this.cameraEye.z - lookAtPosition.z
		);
		this.viewDirection.normalize();

		// 3. Assign the viewDirection to the Z axis of the camera's transform matrix (column 2)
		this.viewMatrix[2] = this.viewDirection.x;
		this.viewMatrix[6] = this.viewDirection.y;
		this.viewMatrix[10] = this.viewDirection.z;

		// 4. World up vector, less its part along viewDirection
		this.upDirection.set(-this.viewDirection.y * this.viewDirection.x, 1 - this.viewDirection.y * this.viewDirection.y, -this.viewDirection.y * this.viewDirection.z);
		this.upDirection.normalize();

		// 5. Assign the 'Up' vector to the Y axis of the camera's transform matrix (column 1)
		this.viewMatrix[1] = this.upDirection.x;
		this.viewMatrix[5] = this.upDirection.y;
		this.viewMatrix[9] = this.upDirection.z;

		// 6. Cross product of Up and viewDirection
		this.rightDirection.setCross(this.upDirection, this.viewDirection);

		// 7. Assign the 'Right' vector to the X axis of the camera's transform matrix (column 0)
		this.viewMatrix[0] = this.rightDirection.x;
		this.viewMatrix[4] = this.rightDirection.y;
		this.viewMatrix[8] = this.rightDirection.z;

		// 8. Set the fourth column - the given point as the camera's position
		this.viewMatrix[3] = lookAtPosition.x;
		this.viewMatrix[7] = lookAtPosition.y;
		this.viewMatrix[11] = lookAtPosition.z;

		// 9. Set the fourth row for a standard affine transformation
		this.viewMatrix[12] = 0.0f;
		this.viewMatrix[13] = 0.0f;
		this.viewMatrix[14] = 0.0f;
		this.viewMatrix[15] = 1.0f;

		Globals.scene.transform.set(this.viewMatrix);
	}

	/**
	 * Set by finishRace and cleared by startRace, so a second finishRace call for the same race
	 * does nothing.
	 */
	private boolean finished;
	public final void finishRace() {
		if (this.finished) return;
		Globals.track.release();
		Globals.screen.reset();

		for (int i = 0; i < 8; i++) {
			this.finishTimes[i] = 0;
			this.lapCounts[i] = 0;
			this.lastLapTimes[i] = 0;
			this.carNodes[i].reset();
		}

		Globals.sceneRoot.removeChild(Globals.scene.entityScene.root);
		// savedRecords is the array that sceneCache.keys held at race start, so the zeroing below
		// also changes that array; keys equal to a GameScene.mainIds entry are zeroed so that
		// releaseAll skips them.
		this.lapCounts[0] = 1;

		for (int i = 0; i < this.savedRecords.length; i++) {
			for (int j = 0; j < GameScene.mainIds.length; j++) {
				if (savedRecords[i] == GameScene.mainIds[j]) {
					savedRecords[i] = 0;
				}
			}
		}

		Engine.sceneCache.releaseAll(this.savedRecords);
		this.savedRecords = null;
		ByteUtils.release();
		this.finished = true;
	}

	/**
	 * Only AI cars without a finish time get an estimate: the time since their last crossing,
	 * divided by their forward speed and multiplied by the number of outline points, minus
	 * lapDurations[7], added to the player's finish time.
	 */
	private void computeFinishTimes() {
		for (int i = 0; i < 7; i++) {
			if (finishTimes[i] == 0) {
				float elapsed = Globals.raceTime - lastLapTimes[i];
				float progress = elapsed / Globals.graph.getNode(i).forwardSpeed();
				float lapFraction = progress * Globals.track.outlinePoints.length;
				finishTimes[i] = finishTimes[7] + (long)((lapFraction - lapDurations[7]));
			}
		}

		// Tied AI times are pushed apart by 1 ms. For example, two cars at 5000 become 5001 and
		// 5000, because the first is raised before the second is compared.
		for (int i = 0; i < 7; i++) {
			for (int j = 0; j < 7; j++) {
				if (i != j && finishTimes[i] == finishTimes[j]) {
					finishTimes[i]++;
				}
			}
		}
	}

	/**
	 * Each car's place is the number of cars with a smaller finish time, so the earliest finisher
	 * gets place 0.
	 */
	private void rankByFinish() {
		for (int i = 0; i < 8; i++) {
			rankPositions[i] = 0;

			for (int j = 0; j < 8; j++) {
				if (i != j) {
					if(finishTimes[j] < finishTimes[i]) {
						rankPositions[i]++;
					} else if(finishTimes[j] == finishTimes[i]) {
						rankPositions[j]++;
					}
				}
			}
		}
		this.storeRankings();
	}

	/**
	 * The same counting as rankByFinish with the comparison reversed, so the car with the most
	 * points gets place 0.
	 */
	private void rankByPoints() {
		for (int i = 0; i < 8; i++) {
			rankPositions[i] = 0;

			for (int j = 0; j < 8; j++) {
				if (i != j) {
					// Here a higher total ranks first, because cupPoints holds points in mode
					// 1.
					if(cupPoints[j] > cupPoints[i]) {
						rankPositions[i]++;
					} else if(cupPoints[j] == cupPoints[i]) {
						rankPositions[j]++;
					}
				}
			}
		}
		this.storeRankings();
	}

	/**
	 * Writes each car's name id and finish time into the row of its place.
	 */
	private void storeRankings() {
		for (int i = 0; i < 8; i++) {
			rankings[rankPositions[i]][0] = nameIds[i];
			rankings[rankPositions[i]][1] = finishTimes[i];
		}
	}

	/**
	 * Returns the player's place, from 0 for first to 7. In mode 1, column 1 of each row gets the
	 * points for that place, and each car gains pointValues at its own place: place 0 adds 30 and
	 * place 3 adds 10.
	 */
	private int resolvePlacement() {
		this.computeFinishTimes();
		this.rankByFinish();

		if(this.gameMode == 1) {
			for (int i = 0; i < 8; i++) {
				this.rankings[i][1] = pointValues[i];
				this.cupPoints[i] += pointValues[rankPositions[i]];
			}
		}

		return rankPositions[7];
	}

	private void unlockTrack(int rs) {
		// Only bits 0 to 31 exist in an int, so larger track indexes are ignored.
		if(rs < 32) {
			this.trackFlags |= 1 << rs;
		}
	}

	public final boolean isTrackLocked(int rs) {
		// Java uses only the low 5 bits of the shift count, so an index of 33 tests bit 1.
		if((this.trackFlags & 1 << rs) == 0) {
			return true;
		}

		return false;
	}

	private static void onWin() {
		Globals.gameState = 0;
		Globals.screen.showDialog(100);
		Globals.screen.pauseGame();
		Engine.startFadeIn(16, 0);
	}

	/**
	 * Mode 1 ends the race at once and moves Engine to phase 14, while modes 0 and 2 pause the
	 * game with a dialog; every path then fades in.
	 */
	private void onRoundEnd() {
		this.playerPlace = this.resolvePlacement();

		// A top-three place, meaning rank 0, 1 or 2, unlocks the current track.
		if(this.playerPlace < 3) {
			this.unlockTrack(this.currentTrack);
		}

		switch(this.gameMode) {
		case 0:
			Globals.gameState = 0;
			Globals.screen.showDialog(55);
			Globals.screen.pauseGame();
			break;
		case 1:
			Globals.gameState = 0;
			Globals.screen.showDialog(79);
			this.finishRace();
			Engine.phase = 14;
			break;
		case 2:
			Globals.gameState = 0;
			Globals.screen.showDialog(91);
			Globals.screen.pauseGame();
		}

		Engine.startFadeIn(16, 0);
	}

	/**
	 * Moves to the next track of the championship. After the last track of stage 7,
	 * resetChampionship deletes the store and returns to stage 0, so the next track is
	 * cupTracks[0][0]; both stores are then saved, and failures are ignored.
	 */
	public final void advanceRace() {
		this.currentIndex++;
		if(this.currentIndex >= cupTracks[this.currentStage].length) {
			this.currentStage++;
			this.currentIndex = 0;
			// Stage wraps to 0 via resetChampionship before currentStepCode reads cupTracks. Index 8
			// would be past the eight stages.
			if(this.currentStage >= 8) {
				this.resetChampionship();
			}
		}

		this.currentTrack = this.currentStepCode();

		try {
			this.saveChampionship();
			this.saveTracks();
		} catch (IOException ex) {

		}
	}

	/**
	 * For example, place 0 gives 30000. Even place 6, worth 0, beats -1, so any finished race
	 * marks the step as played. The step then advances but stops at the level's last step: level 0
	 * has two steps, so it stays at 1.
	 */
	public final boolean recordScore(int rank) {
		int value;
		// A higher rank gives a lower prizes value, so only a better result replaces the
		// score. A score of -1 means the step was never played.
		if ((value = prizes[rank]) > bestScores[currentLevel][currentStep]) {
			bestScores[currentLevel][currentStep] = value;
		}

		currentStep++;

		if (currentStep >= levelRules[currentLevel][1]) {
			currentStep = levelRules[currentLevel][1] - 1;
		}

		try {
			this.saveBestScores();
		} catch (IOException ex) {

		}

		return this.isLevelComplete(this.currentLevel);
	}

	/**
	 * A level is complete when none of its levelRules[level][1] steps is still -1.
	 */
	private boolean isLevelComplete(int level) {
		for (int step = 0; step < levelRules[level][1]; step++) {
			if (bestScores[level][step] == -1) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Compares the sum of the level's played step scores with the first entry of its levelRules
	 * row. For level 0 that entry is 38000: 30000 plus 10000 passes, 22000 plus 15000 does not.
	 */
	public final boolean hasEnoughStars(int level) {
		if (this.sumBestScores(level) >= levelRules[level][0]) {
			return true;
		}

		return false;
	}

	private int sumBestScores(int level) {
		int total= 0;

		for (int step = 0; step < levelRules[level][1]; step++) {
			if (bestScores[level][step] != -1) {
				total += bestScores[level][step];
			}
		}

		return total;
	}

	/**
	 * Normalises the value with carId, takes the model id from the low byte in the table chosen by
	 * tableIndex (0 AI, 1 player, anything else the menu table) and the appearance from the high
	 * 16 bits, then puts that appearance on submesh 0 of the node with user id 2.
	 */
	public static Group createCarGroup(int type, int tableIndex) {
		type = carId(type);
		long lookupID = (tableIndex == 0 ? Globals.aiCarIds : tableIndex == 1 ? Globals.playerCarIds : Globals.menuCarIds)[type & 0xff];

		Group group = Engine.sceneCache.copyGroup(lookupID, 1);
		long appearanceID = Globals.appearanceIds[type >> 16];
		Appearance appearance = Engine.sceneCache.getAppearance(appearanceID);

		Mesh mesh = (Mesh)group.find(2);
		mesh.setAppearance(0, appearance);

		// Menu cars get a new material with shininess 128, the highest M3G allows; their spot
		// lights are made 100 times stronger and narrowed to 10 degrees, and their ambient lights
		// are doubled.
		if(tableIndex > 1) {
			Material lightMat;
			Light light;

			lightMat = new Material();
			lightMat.setColor(Material.AMBIENT | Material.DIFFUSE, 0xFF808080);
			lightMat.setColor(Material.SPECULAR, 0xFFFFFFFF);
			lightMat.setColor(Material.EMISSIVE, 0xFF646464);
			lightMat.setShininess(128.0f);
			appearance.setMaterial(lightMat);

			// Strengthen the group's spot and ambient lights
			for (int i = 0; i < group.getChildCount(); i++) {
				Node child = group.getChild(i);
				if (child instanceof Light) {
					light = (Light)child;
					if (light.getMode() == Light.SPOT) {
                        light.setIntensity(light.getIntensity() * 100.0f);
                        light.setSpotAngle(10.0f);
                        light.setSpotExponent(120.0f);
					}

					if (light.getMode() == Light.AMBIENT) {
						light.setIntensity(light.getIntensity() * 2.0f);
					}
				}
			}
		} else {
			// getAppearance(0) returns the appearance set just above, so race cars are drawn with
			// any material removed from it.
			Material material = mesh.getAppearance(0).getMaterial();

			if(material != null) {
				appearance.setMaterial(null);
			}
		}

		return group;
	}

	public final boolean isLastLevel() {
		// Level 6 is the last of the seven levelRules rows.
		if (this.currentLevel == 6) {
			return true;
		}

		return false;
	}

	public final void unlockAllTracks() {
		// -1 has all 32 bits set, so every track tests as unlocked.
		this.trackFlags = -1;
	}

	/**
	 * Column 1 first receives finish times from storeRankings, then is overwritten with each car's
	 * points.
	 */
	public final void storePointRankings() {
		this.rankByPoints();

		for (int i = 0; i < 8; i++) {
			this.rankings[rankPositions[i]][1] = cupPoints[i];
		}
	}

	/**
	 * Each step is a triple starting at 2 + step*3, read here as track, unused middle value, cup.
	 * For example, level 1 step 0 gives track 18 and cup 6.
	 */
	public final void selectLevelFromTable() {
		this.currentCup = levelRules[this.currentLevel][2 + this.currentStep * 3 + 2];
		this.currentTrack = levelRules[this.currentLevel][2 + this.currentStep * 3];
		this.initNameIds(this.currentCup);
	}

    /**
     * The stage stands in for the cup, and the saved name ids replace the current ones before the
     * rows are rebuilt in points order.
     */
    public final void restoreState() {
        this.currentCup = this.currentStage;

        this.currentTrack = cupTracks[this.currentStage][this.currentIndex];

        for (int i = 0; i < 8; i++) {
            this.nameIds[i] = savedNameIds[i];
            this.rankings[i][0] = savedNameIds[i];
        }

        this.storePointRankings();
    }

	/**
	 * Only the length of each row is read: a length of 4 or more makes assignCars exclude rivals
	 * by type rather than by exact entry.
	 */
	private static final int[][] cupCarTypes = new int[][] {{1}, {0}, {2}, {3,4,5,6}, {8}, {4,7}, {4,7}, {9,10,11}};
	/**
	 * Each entry packs the appearance index in the high 16 bits and the car type in the low byte;
	 * 0x2a0007, for example, is appearance 0x2a and type 7. Each row is the car pool of one cup.
	 */
	private static final int[][] carIds = new int[][] {{1, 0x10001, 0x20001, 0x30001}, {0x40000, 0x50000, 0x60000, 0x70000}, {0x80002, 0x90002, 0xa0002, 0xb0002}, {0xc0004, 0xd0004, 0xe0004, 0xf0004, 0x100003, 0x110003, 0x120003, 0x130003, 0x140006, 0x150006, 0x160005, 0x170005, 0x180005, 0x190005}, {0x1a0008, 0x1b0008, 0x1c0008, 0x1d0008}, {0x1e0004, 0x1f0004, 0x200004, 0x210004, 0x220007, 0x230007, 0x240007, 0x250007}, {0x260004, 0x270004, 0x280004, 0x290004, 0x2a0007, 0x2b0007, 0x2c0007, 0x2d0007}, {0x2e0009, 0x2f0009, 0x300009, 0x310009, 0x32000a, 0x33000a, 0x34000a, 0x35000a, 0x36000b, 0x37000b, 0x38000b, 0x39000b}};
	/**
	 * Eight stages of track indexes into GameScene.sceneTable, with rows of 9, 7, 9, 5, 8, 10, 13
	 * and 9 tracks.
	 */
	public static final int[][] cupTracks = new int[][] {{0, 1, 2, 3, 4, 5, 6, 7, 8}, {9, 10, 1, 11, 12, 2, 13}, {14, 15, 16, 17, 11, 18, 13, 12, 19}, {18, 3, 20, 21, 9}, {22, 13, 7, 2, 4, 3, 5, 12}, {23, 11, 8, 1, 2, 14, 17, 0, 16, 10}, {18, 24, 5, 3, 25, 26, 20, 12, 4, 21, 27, 28, 9}, {0, 29, 23, 30, 14, 15, 17, 16, 31}};
	/**
	 * Each row holds the sum that hasEnoughStars needs, the step count, then one triple per step;
	 * row 0 has 2 steps and row 6 has 4, matching their lengths.
	 */
	public static final int[][] levelRules = new int[][] {{38000, 2, 1, 1, 0, 2, 7, 5}, {62000, 3, 18, 7, 6, 4, 7, 6, 5, 7, 3}, {70000, 3, 6, 1, 0, 7, 1, 0, 8, 1, 0}, {74000, 3, 17, 11, 7, 0, 10, 7, 15, 11, 7}, {82000, 3, 3, 3, 3, 20, 7, 3, 9, 3, 3}, {82000, 3, 23, 10, 7, 30, 10, 7, 14, 10, 7}, {110000, 4, 1, 11, 7, 25, 9, 7, 19, 1, 0, 31, 1, 0}};
	/**
	 * Best-score value by place, from first to eighth.
	 */
	public static final int[] prizes = new int[] {30000, 22000, 20000, 18000, 15000, 10000, 0, 0};
	/**
	 * Championship points by place, from first to eighth.
	 */
	public static final int[] pointValues = new int[] {30, 20, 15, 10, 6, 4, 2, 1};
}
