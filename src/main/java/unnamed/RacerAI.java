/*
 * Drives one Car around the two waypoint curves in Globals.track.curves, with lane 0 or 1 choosing
 * the curve. init must run before update, which is called per frame: state 0 only adds throttle
 * until forward speed reaches 2, and state 1 runs the AI step until speed drops below 2. The AI
 * step advances the waypoint, looks for cars ahead, picks follow, lane change or the corner speed
 * cap, then steers and sets brake and throttle. update then rate-limits steering and clamps
 * throttle and steering to -1..1.
 */
package unnamed;

import javax.microedition.m3g.Transform;

public final class RacerAI extends Entity {

	/**
	 * Row per difficulty: column 0 divides the steering gain in steer, column 1 scales the corner
	 * speed cap in adjustTargetSpeed.
	 */
	private float[][] difficultyParams = new float[][]{{8.0F, 1.0F}, {6.0F, 1.25F}};
	/**
	 * 350 squared: a waypoint counts as reached within 350 units.
	 */
	public float waypointRadiusSq = 122500.0F;
	/**
	 * Rewritten by runAI every frame; steer uses it as both look-ahead distance and steering
	 * scale.
	 */
	public float steerLimit = 350.0F;
	public int state;
	public int difficulty;
	public boolean recovering = false;
	private Vector3 recoverPoint;
	public Car frontCar;
	public Car blockingCar;
	public float nearestDist;
	public Vector3 scratchA;
	public int wpIndex;
	private int prevIndex;
	private int nextIndex;
	public float baseSpeed;
	public float targetSpeed;
	private float speed;
	private Vector3 lookDir;
	public Vector3 desiredDir;
	private Vector3 offsetVec;
	private float[] offsetPos4;
	private Transform steerWorldToCar;
	private float lateral;
	private float prevLateral;
	public float steerInput;
	public int lane;
	private float maxTargetSpeed;
	private Vector3 scratchB;
	private float[] localPos4;
	private Transform worldToCar;
	private Vector3 localPoint;
	public Car followCar;
	public Vector3 lookAhead;
	private boolean finished;
	/**
	 * Read by setSpeedFactor into the static speedFactor, so one call changes every RacerAI.
	 * adjustTargetSpeed uses the new factor at once, but baseSpeed only picks it up on the next
	 * reset.
	 */
	private static final float[] cornerSpeeds = new float[]{0.8F, 0.9F, 0.75F, 0.8F, 0.95F, 0.55F, 0.85F, 0.95F, 0.85F, 0.75F, 0.85F, 0.85F, 0.75F, 0.9F, 0.85F, 0.7F, 0.65F, 0.6F, 0.75F, 0.75F, 0.65F, 0.8F, 0.9F, 0.8F, 0.95F, 0.7F, 0.7F, 0.8F, 0.75F, 1.0F, 0.83F, 0.95F};
	private static float speedFactor = 0.75F;
	public Car car;

	public final void init(Car car) {
		this.car = car;
		offsetVec = new Vector3();
		offsetPos4 = new float[4];
		lookDir = new Vector3();
		scratchA = new Vector3();
		desiredDir = new Vector3();
		recoverPoint = new Vector3();
		steerWorldToCar = new Transform();
		scratchB = new Vector3();
		localPos4 = new float[4];
		localPoint = new Vector3();
		worldToCar = new Transform();
		lookAhead = new Vector3();
		reset();
	}

	/**
	 * Waypoints start at index 1, with 0 behind and 2 beyond. Example: params[17] = 100 and
	 * speedFactor 0.75 give baseSpeed 33.525.
	 */
	public final void reset() {
		wpIndex = 1;
		nextIndex = 2;
		prevIndex = 0;
		baseSpeed = car.params[17] * 0.447f * speedFactor;
		targetSpeed = baseSpeed;
		maxTargetSpeed = targetSpeed;
		state = 0;
		offsetVec.set(0.0f, 0.0f, 0.0f);
		offsetPos4[3] = 0.0f;
		offsetPos4[2] = 0.0f;
		offsetPos4[1] = 0.0f;
		offsetPos4[0] = 0.0f;
		lookDir.set(0.0f, 0.0f, 0.0f);
		scratchA.set(0.0f, 0.0f, 0.0f);
		desiredDir.set(0.0f, 0.0f, 0.0f);
		recoverPoint.set(0.0f, 0.0f, 0.0f);
		steerWorldToCar.setIdentity();
		prevLateral = 0.0f;
		lane = 0;
		scratchB.set(0.0f, 0.0f, 0.0f);
		finished = false;
	}

	public final void release() {}

	/**
	 * A waypoint's weight times speedFactor is its corner speed. Above baseSpeed the cap becomes
	 * baseSpeed; a positive lower value is scaled by difficulty column 1; zero or negative keeps
	 * the old cap. Example: weight 40 and factor 0.75 give 30, times 1.25 at difficulty 1 is a cap
	 * of 37.5. targetSpeed is only lowered here.
	 */
	private void adjustTargetSpeed() {
		float laneSpeed;
		if((laneSpeed = Globals.track.curves[lane][wpIndex].weight * speedFactor) > baseSpeed) {
			maxTargetSpeed = baseSpeed;
		}
		else if(laneSpeed > 0.0f) {
			maxTargetSpeed = laneSpeed * difficultyParams[difficulty][1];
		}

		if(targetSpeed > maxTargetSpeed) {
			targetSpeed = maxTargetSpeed;
		}
	}

	/**
	 * The index wraps at the curve length: with 50 points, reaching waypoint 49 makes wpIndex 0
	 * and nextIndex 1. The cap is refreshed for each new waypoint, and recovery ends within 50
	 * units (2500 squared) of recoverPoint.
	 */
	private void updateTarget() {
		Vector3.differenceTo(scratchA, Globals.track.curves[lane][wpIndex], car.position);
		if(scratchA.lengthSquared() < waypointRadiusSq) {
			prevIndex = wpIndex;
			++wpIndex;
			if(wpIndex == Globals.track.curves[lane].length) {
				wpIndex = 0;
			}

			nextIndex = wpIndex + 1;
			if(nextIndex == Globals.track.curves[lane].length) {
				nextIndex = 0;
			}

			adjustTargetSpeed();
		}

		if(recovering) {
			Vector3.differenceTo(scratchA, recoverPoint, car.position);
			if(scratchA.lengthSquared() < 2500.0f) {
				recovering = false;
			}
		}
	}

	// Alternates between both lanes from the current waypoint on and returns
	// the lane of the last point that was still getting closer to the car.
	private int nearestLane(Car other) {
		int laneIndex = 0;
		int nearest = 0;
		float bestDist = Float.MAX_VALUE;
		int start = wpIndex;

		while(true) {
			int index = start;

			while(true) {
				if(index >= Globals.track.curves[laneIndex].length) {
					return 1;
				}

				float dist;
				if((dist = Vector3.distanceSquared(other.position, Globals.track.curves[laneIndex][index])) > bestDist) {
					return nearest;
				}

				bestDist = dist;
				nearest = laneIndex;
				if(laneIndex == 0) {
					laneIndex = 1;
					continue;
				}

				laneIndex = 0;
				++index;
				if(index == Globals.track.curves[0].length) {
					start = 0;
					break;
				}
			}
		}
	}

	/**
	 * Inverts the car transform to bring each other car into this car's frame, where x -200..200
	 * and z 0..500 count as ahead. frontCar is such a car judged in lane 0 and blockingCar one in
	 * lane 1; when several qualify, the last in array order wins.
	 */
	private void scanCars() {
		int count = Globals.session.carNodes.length;
		blockingCar = null;
		frontCar = null;
		worldToCar.set(car.transform);
		worldToCar.invert();

		for(int i = 0; i < count; ++i) {
			if(i != car.index) {
				int carIndex = Globals.session.carNodes[i].index;
				Car otherCar = Globals.graph.getNode(carIndex);
				Vector3 position = otherCar.position;
				localPos4[0] = position.x;
				localPos4[1] = position.y;
				localPos4[2] = position.z;
				localPos4[3] = 1.0F;
				worldToCar.transform(localPos4);
				localPoint.set(localPos4[0], localPos4[1], localPos4[2]);
				if(localPoint.x > -200.0F && localPoint.x < 200.0F && localPoint.z > 0.0F && localPoint.z < 500.0F) {
					// Car index 7 gets its lane from its position through nearestLane; any other
					// index reads the lane of its RacerAI entity.
					int otherLane = i == 7 ? nearestLane(otherCar) : ((RacerAI)Globals.session.carEntities[i]).lane;
					if(otherLane == 0) {
						frontCar = otherCar;
						nearestDist = localPoint.z;
					}
					else {
						blockingCar = otherCar;
					}
				}
			}
		}
	}

	/**
	 * Copies the other car's brake and throttle; runAI repeats the copy each frame while followCar
	 * stays set, in place of adjustSpeed.
	 */
	private void followCar(Car follow) {
		car.brakeValue = follow.brakeValue;
		car.throttle = follow.throttle;
		followCar = follow;
	}

	/**
	 * Toggles the lane and refreshes the cap for it. Given a car, it also steers toward the point
	 * on the new lane's prevIndex to wpIndex segment nearest that car; decideTarget always passes
	 * null.
	 */
	private void changeLane(Car nearMiss) {
		lane = lane == 0 ? 1 : 0;
		if(nearMiss != null) {
			Intersections.closestPointOnSegment(Globals.track.curves[lane][prevIndex], Globals.track.curves[lane][wpIndex], nearMiss.position, recoverPoint);
			recovering = true;
		}

		adjustTargetSpeed();
	}

	/**
	 * In lane 0, a lane-0 car ahead with lane 1 clear triggers a switch if targetSpeed is below
	 * baseSpeed or this car is over 1.2 times its speed; otherwise it is followed. In lane 1, no
	 * lane-0 car ahead, or one over 100 ahead while targetSpeed equals baseSpeed, switches back;
	 * otherwise a lane-1 car ahead is followed. Other paths stop following and restore targetSpeed
	 * to the cap.
	 */
	private void decideTarget() {
		scanCars();
		if(lane == 0) {
			if(frontCar != null) {
				if(blockingCar == null) {
					if(this.isBelowBaseSpeed() || this.isFasterThan(frontCar)) {
						this.changeLane(null);
						return;
					}

					this.followCar(frontCar);
					return;
				}

				this.followCar(frontCar);
				return;
			}
		}
		else if(frontCar != null) {
			if(targetSpeed != baseSpeed || !(nearestDist > 100.0f)) {
				if(blockingCar != null) {
					this.followCar(blockingCar);
					return;
				}
			}
			else {
				this.changeLane(null);
				return;
			}
		}
		else {
			this.changeLane(null);
			return;
		}

		followCar = null;
		targetSpeed = maxTargetSpeed;
	}

	/**
	 * The look point lies steerLimit units along the velocity from the car. The target minus that
	 * point, placed at the car and brought into the car's frame, gives lateral as the sideways
	 * error in local x.
	 */
	private void steer() {
		lookDir.set(car.velocity);
		lookDir.normalize();
		lookDir.scale(steerLimit);
		Vector3.sumTo(lookDir, car.position, lookDir);
		if(!recovering) {
			desiredDir.set(Globals.track.curves[lane][wpIndex]);
		}
		else {
			desiredDir.set(recoverPoint);
		}

		Vector3.differenceTo(offsetVec, desiredDir, lookDir);
		offsetPos4[0] = offsetVec.x + car.position.x;
		offsetPos4[1] = offsetVec.y + car.position.y;
		offsetPos4[2] = offsetVec.z + car.position.z;
		offsetPos4[3] = 1.0F;
		steerWorldToCar.set(car.transform);
		steerWorldToCar.invert();
		steerWorldToCar.transform(offsetPos4);
		lateral = offsetPos4[0];
		// Outside a dead zone of steerLimit/10 steering is proportional: steerLimit 150 at
		// difficulty 0 turns lateral 60 into 60/(150*8) = 0.05.
		if(lateral > steerLimit / 10.0f || lateral < -(steerLimit / 10.0f)) {
			steerInput = lateral / (steerLimit * difficultyParams[difficulty][0]);
		}
		else if(steerInput == 0.0f) {
			if(lateral < 0.0f && prevLateral < 0.0f && lateral <= prevLateral) {
				steerInput = -0.02f;
			}
			else if(lateral > 0.0f && prevLateral > 0.0f && lateral >= prevLateral) {
				steerInput = 0.02f;
			}
		}
		else {
			steerInput = 0.0f;
		}

		prevLateral = lateral;
	}

	/**
	 * Brakes when more than 1 faster than the target and adds throttle when more than 1 slower. In
	 * between, it only releases the brake. Braking is harder after slowAfterFinish, and throttle
	 * is never lowered here.
	 */
	private void adjustSpeed() {
		float speedDiff;
		if((speedDiff = targetSpeed - speed) < -1.0F) {
			car.brakeValue = finished ? 50000.0F : 10000.0f;
		}
		else if(speedDiff > 1.0F) {
			car.brakeValue = 0.0F;
			if(lane == 0) {
				car.throttle += 0.2F * Globals.frameTime;
			}
			else {
				car.throttle += 0.2F * Globals.frameTime;
			}
		}
		else {
			car.brakeValue = 0.0f;
		}
	}

	private void runAI() {
		// steerLimit shrinks as speed rises and again at a crawl: baseSpeed 30 gives 300 at speed
		// 15, and at speed 5 gives 900 times 0.5 = 450.
		steerLimit = 150.0F * (baseSpeed / speed);
		if(speed < 10.0f) {
			steerLimit *= speed / 10.0f;
		}

		// updateTarget runs first so lane and follow choices use the current waypoint; steer runs
		// after, so a lane change this frame already aims at the new lane.
		updateTarget();
		decideTarget();
		steer();
		if(followCar != null) {
			followCar(followCar);
		}
		else {
			adjustSpeed();
		}
	}

	/**
	 * Scans 20 indices from wpIndex-10 to wpIndex+9 with wraparound, then targets the point after
	 * the nearest. Example: 50 points and wpIndex 3 scan 43..49 and 0..12.
	 */
	public final void findNearestWaypoint() {
		float bestDist = Float.MAX_VALUE;
		int bestIndex = wpIndex;

		for(int offset = -10; offset < 10; ++offset) {
			int candidate = wpIndex + offset;
			int index;
			if(candidate < 0) {
				index = Globals.track.curves[lane].length + candidate;
			}
			else if(candidate > Globals.track.curves[lane].length - 1) {
				index = candidate - Globals.track.curves[lane].length;
			}
			else {
				index = candidate;
			}

			Vector3.differenceTo(scratchA, Globals.track.curves[lane][index], car.position);
			if(scratchA.length() < bestDist) {
				bestDist = scratchA.length();
				bestIndex = index;
			}
		}

		wpIndex = bestIndex + 1;
		if(wpIndex > Globals.track.curves[lane].length - 1) {
			wpIndex = 0;
		}
	}

	public final void update() {
		speed = car.forwardSpeed();
		lookAhead.set(car.velocity);
		lookAhead.scale(10.0f);
		Vector3.sumTo(lookAhead, lookAhead, car.position);
		if(Globals.gameState == 0) {
			return;
		}

		// A respawned flag on the car snaps the AI to the nearest waypoint and restarts it from
		// state 0 with steering centred.
		if(car.respawned) {
			findNearestWaypoint();
			car.respawned = false;
			state = 0;
			steerInput = 0.0f;
			car.steerInput = 0.0f;
		}

		switch (state) {
			case 0 -> {
				car.throttle = car.throttle + 0.2F * Globals.frameTime;
				if (speed >= 2) {
					state = 1;
				}
			}
			case 1 -> {
				runAI();
				if (speed < 2) {
					state = 0;
				}
			}
		}

		float steerDelta = Math.abs(steerInput - car.steerInput);

		// Before slowAfterFinish, steering changes up to 0.5 apply at once. Larger ones ramp by
		// turnRate times dt, slower above speed 10 (speed 30 gives a third). After slowAfterFinish
		// every change ramps.
		if(!finished) {
			if(!(steerDelta > 0.5f)) {
				car.steerInput = steerInput;
			}
			else if(steerInput > car.steerInput) {
				car.steerInput += Driver.turnRate * Globals.frameTime / Math.max(speed / 10.0F, 1);
			}
			else if(steerInput < car.steerInput) {
				car.steerInput -= Driver.turnRate * Globals.frameTime / Math.max(speed / 10.0F, 1);
			}
		}
		else if(steerInput > car.steerInput) {
			car.steerInput += Driver.turnRate * Globals.frameTime / Math.max(speed / 10.0F, 1);
		}
		else if(steerInput < car.steerInput) {
			car.steerInput -= Driver.turnRate * Globals.frameTime / Math.max(speed / 10.0F, 1);
		}

		car.throttle = Trigonometry.clamp(-1.0F, car.throttle, 1.0F);
		car.steerInput = Trigonometry.clamp(-1.0F, car.steerInput, 1.0F);
	}

	private boolean isBelowBaseSpeed() {
		return targetSpeed < baseSpeed;
	}

	private boolean isFasterThan(Car other) {
		return speed > other.forwardSpeed() * 1.2F;
	}

	public static void setSpeedFactor(int index) {
		speedFactor = cornerSpeeds[index];
	}

	/**
	 * Fixes all three speeds at 26; finished switches braking to 50000 in adjustSpeed and makes
	 * update ramp every steering change.
	 */
	public final void slowAfterFinish() {
		targetSpeed = 26.0f;
		maxTargetSpeed = 26.0f;
		baseSpeed = 26.0f;
		finished = true;
	}
}
