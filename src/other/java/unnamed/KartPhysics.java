package unnamed;

public final class KartPhysics {
    private TrackData track;

    public Matrix4 matrix;
    public float[] matrixData;

    // scratch vector shared by all karts
    private static float dx;
    private static float dy;
    private static float dz;
    // second scratch vector (segment side direction, drag forces)
    private static float sx;
    private static float sy;
    private static float sz;
    // velocity projected onto the heading
    private static float forwardSpeed;
    private static float lateralSpeed;

    // unit normal of the current segment
    private float normalX;
    private float normalY;
    private float normalZ;
    // unit direction from corner A to corner C
    private float edgeX;
    private float edgeY;
    private float edgeZ;
    // cross(normal, edge)
    private float crossX;
    private float crossY;
    private float crossZ;
    // matrix elements [0] and [8]
    private float sideX;
    private float sideZ;
    // matrix elements [2], [6] and [10]
    private float frontX;
    private float frontY;
    private float frontZ;

    // distance measure relative to the current segment
    public float pathDist;
    public Vector3 force;
    // slot index of this kart
    public int index;
    // first waypoint of the current segment quad
    public int waypointIndex;
    // segment the basis was last built for
    private int lastSegment;

    // the four waypoints of the current segment quad
    private Vector3 cornerA;
    private Vector3 cornerB;
    private Vector3 cornerC;
    private Vector3 cornerD;

    private Transform2D sensorA;
    private Transform2D sensorB;
    private Transform2D sensorC;
    // collision box
    public OrientedBox box;

    // plane used for the wall tests
    private Ray ray;

    public Vector3 position;
    public Vector3 velocity;

    // sensor overlap flag, updated by the player kart
    public boolean contact;
    // set when the kart has been respawned
    public boolean needsReset;

    // steer angle (radians)
    public float steerAngle;
    public float throttle;
    // subtracted from the drive force while moving forward
    public float gripLimit;
    // game time at which the kart stopped making progress
    public float stuckTimer;

    private Vector3 impulse;
    private Vector3 contactPoint;

    public int rpm;
    public int gear;

    private float torque;
    private float speed;

    // set while pushed back from a wall
    private boolean collided;

    // scratch buffer for matrix rotations
    private float[] scratchMatrix;

    public float[] params;

    /**
     * Wires the kart to its track slot. Position is read from the matrix only after getMatrix has
     * filled matrixData. The corners hold placeholders until a course quad is loaded.
     */
    public final void init(TrackData trackData) {
        track = trackData;
        index = trackData.slot;
        matrix = new Matrix4();
        matrixData = new float[16];
        scratchMatrix = new float[16];
        position = new Vector3();
        sensorA = new Transform2D();
        sensorC = new Transform2D();
        sensorB = new Transform2D();
        box = new OrientedBox();
        velocity = new Vector3();
        impulse = new Vector3();
        cornerA = new Vector3(-1.0f, 1.0f, 2.0f);
        cornerB = new Vector3(-1.0f, 1.0f, -1.0f);
        cornerC = new Vector3(2.0f, 1.0f, -1.0f);
        cornerD = new Vector3(-1.0f, 1.0f, -1.0f);
        ray = new Ray();
        contactPoint = new Vector3();
        lastSegment = -1;
        steerAngle = 0.0f;
        throttle = 0.0f;
        gripLimit = 0.0f;
        pathDist = 0.0f;
        gear = 0;
        rpm = 0;
        speed = 0.0f;
        setIdentity(scratchMatrix);
        copyMatrix(trackData.params);
        getMatrix(matrixData);
        syncPositionFromMatrix();
        // setParams later copies exactly this many floats, so every source row must be at least
        // this long.
        params = new float[GameData.paramTable[0].length];
        force = new Vector3();
        collided = false;
        contact = true;
    }

    public final void dispose() {
        force = null;
        params = null;
        contactPoint = null;
        ray = null;
        cornerD = null;
        cornerC = null;
        cornerB = null;
        cornerA = null;
        impulse = null;
        velocity = null;
        box = null;
        sensorB = null;
        sensorC = null;
        sensorA = null;
        position = null;
        scratchMatrix = null;
        matrixData = null;
        matrix = null;
    }

    // race start
    public final void reset() {
        throttle = 0.0f;
        gripLimit = 0.0f;
        steerAngle = 0.0f;
        steerAngle = 0.0f;
        throttle = 0.0f;
        gripLimit = 0.0f;
        speed = 0.0f;
        gear = 0;
        rpm = 0;
        pathDist = 0.0f;
        lastSegment = -1;
        velocity.set(0.0f, 0.0f, 0.0f);
        impulse.set(0.0f, 0.0f, 0.0f);
        // The last quad starts at length - 4; findStartSegment walks back from here.
        waypointIndex = GameData.course.waypoints.length - 4;
        contact = true;
        setIdentity(scratchMatrix);
        torque = 0.0f;
        // Sensor sizes read params[18], so setParams must run before reset.
        sensorA.scaleY = params[18];
        sensorB.scaleY = params[18] * 4.0f;
        sensorC.scaleY = 500.0f;
        syncBoxAndSensors(matrixData);
        // Position must lie over some quad at or before the last one. Each miss steps back two
        // waypoints, with no wrap.
        findStartSegment();
    }

    /**
     * Segment, height and walls are settled before the drive integrates. The torque used by
     * applyDrive was computed on the previous frame.
     */
    public final void update(float dt) {
        step(dt);
        applyDrive(dt);
    }

    private final void step(float dt) {
        // The box and sensors must match the matrix before the overlap tests below.
        syncBoxAndSensors(matrixData);
        resolveCollisions();
        // move through the segments until the kart lies on one
        while (!collideSegment()) { }
        updateSteering(dt);
    }

    // box collisions against all other karts
    private final void resolveCollisions() {
        for (int i = CollisionGroup.count - 1; i >= 0; i--) {
            if (i != index) {
                KartPhysics other = GameData.karts.get(i);
                // player only: update the other kart's contact flag from the sensor overlap
                if (index == 7) {
                    dx = other.position.x - position.x;
                    dy = other.position.y - position.y;
                    dz = other.position.z - position.z;
                    // only check karts ahead
                    if (frontX * dx + frontY * dy + frontZ * dz > 0.0f) {
                        other.contact = Collision.overlap(sensorC, other.sensorC);
                    } else {
                        other.contact = false;
                    }
                }

                // Cheap checks run first. The box test only runs for active pairs whose centres
                // are closer than 100 units (10000 squared).
                boolean hit = GameData.karts.isPairActive(index, i);
                if (hit) {
                    float distSq = Vector3.distanceSquared(position, other.position);
                    hit = distSq < 10000.0f ? Collision.overlap(box, other.box) : false;
                }
                if (hit) {
                    dx = other.position.x - position.x;
                    dy = other.position.y - position.y;
                    dz = other.position.z - position.z;
                    // Unit direction from this kart to the other. The push and the velocity
                    // exchange both use it.
                    float inv = 1.0f / (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                    dx *= inv;
                    dy *= inv;
                    dz *= inv;
                    // Backs this kart off one unit per pass. The box centre is moved each time so
                    // the next overlap test sees the new place. For the player in mode 1, every
                    // pass adds a hit and may play a sound.
                    while (Collision.overlap(box, other.box) && !collided) {
                        if (index == 7 && GameData.mode == 1) {
                            GameData.race.hitCount++;
                            if (GameData.soundFlags[0] == 1) {
                                GameData.sound.play(2, 100, 1);
                            }
                        }
                        position.x -= dx;
                        position.y -= dy;
                        position.z -= dz;
                        setBoxCenter(position.x, position.y, position.z);
                    }
                    // Clears the pair so it is not resolved again until something sets it active.
                    GameData.karts.setPairActive(index, i, false);
                    matrixData[3] = position.x;
                    matrixData[7]  = position.y;
                    matrixData[11] = position.z;
                    // This is the relative speed along the contact direction. This kart loses it
                    // and the other gains it, swapping the normal components. Example: (2,0,0)
                    // against a resting kart along x gives 0 here and (2,0,0) there. Y velocity is
                    // zeroed for both.
                    float dot = velocity.x * dx + velocity.y * dy + velocity.z * dz
                              - (other.velocity.x * dx + other.velocity.y * dy + other.velocity.z * dz);
                    dx *= dot;
                    dy *= dot;
                    dz *= dot;
                    impulse.x = velocity.x - dx;
                    impulse.z = velocity.z - dz;
                    impulse.y = 0.0f;
                    other.impulse.x = other.velocity.x + dx;
                    other.impulse.z = other.velocity.z + dz;
                    other.impulse.y = 0.0f;
                    other.velocity.set(other.impulse);
                    velocity.set(impulse);
                }
            }
        }
    }

    // Loads the current segment quad from the course and sets the kart height;
    // returns false when the segment index moved forward.
    private final boolean collideSegment() {
        getMatrix(matrixData);
        cacheAxes();
        // load segment quad from the course
        cornerA = GameData.course.waypoints[waypointIndex];
        cornerB = GameData.course.waypoints[waypointIndex + 1];
        cornerC = GameData.course.waypoints[waypointIndex + 2];
        cornerD = GameData.course.waypoints[waypointIndex + 3];

        // vector from A to pos
        dx = position.x - cornerA.x;
        dy = position.y - cornerA.y;
        dz = position.z - cornerA.z;
        // XZ vector perpendicular to A-B
        sx = -(cornerA.z - cornerB.z);
        sy = 0.0f;
        sz = cornerA.x - cornerB.x;

        // collision test
        boolean hit = Collision.triangleHit(position, cornerA, cornerB, cornerC, contactPoint);
        if (!hit) {
            hit = Collision.triangleHit(position, cornerC, cornerB, cornerD, contactPoint);
        }
        // A hit only writes the height. The basis is rebuilt only when the segment changed, and
        // lastSegment = -1 forces the first rebuild.
        if (hit) {
        	//update matrix Y with contact point (set elevation)
            matrixData[7] = contactPoint.y;
            if (lastSegment == waypointIndex) {
                return true;
            }
            // different segment: recompute normal & build new basis
            
            // cross product(AB, AC) -> surface normal
            lastSegment = waypointIndex;
            float ax = cornerB.x - cornerA.x;
            float ay = cornerB.y - cornerA.y;
            float az = cornerB.z - cornerA.z;
            float bx = cornerC.x - cornerA.x;
            float by = cornerC.y - cornerA.y;
            float bz = cornerC.z - cornerA.z;
            normalX = ay * bz - az * by;
            normalY = az * bx - ax * bz;
            normalZ = ax * by - ay * bx;
            float invN = 1.0f / (float) Math.sqrt(
                normalX * normalX + normalY * normalY + normalZ * normalZ);
            normalX *= invN;
            normalY *= invN;
            normalZ *= invN;
            
            // forward direction along AC
            edgeX = cornerC.x - cornerA.x;
            edgeY = cornerC.y - cornerA.y;
            // AC lies in triangle ABC, so it is perpendicular to the normal. Both are unit, so the
            // cross product below is already unit length.
            edgeZ = cornerC.z - cornerA.z;
            float invE = 1.0f / (float) Math.sqrt(
                edgeX * edgeX + edgeY * edgeY + edgeZ * edgeZ);
            edgeX *= invE;
            edgeY *= invE;
            edgeZ *= invE;
            // cross(normal, forward) -> right direction
            crossX = normalY * edgeZ - normalZ * edgeY;
            crossY = normalZ * edgeX - normalX * edgeZ;
            crossZ = normalX * edgeY - normalY * edgeX;

            // write basis into the matrix
            matrixData[0] = crossX;  matrixData[4] = crossY;  matrixData[8]  = crossZ;   // right
            matrixData[1] = normalX; matrixData[5] = normalY; matrixData[9]  = normalZ;  // up
            matrixData[2] = edgeX;   matrixData[6] = edgeY;   matrixData[10] = edgeZ;    // forward

            // signed angle between kart heading and segment direction
            float crossSignZ = frontZ * edgeX - frontX * edgeZ;
            float dot = frontX * edgeX + frontY * edgeY + frontZ * edgeZ;
            // clamp dot to [-1, 1] then compute angle
            float angle;
            // Rounding can push the dot slightly past ±1, outside acos's domain.
            if (dot > 1.0f) dot = 1.0f;
            else if (dot < -1.0f) dot = -1.0f;
            // The sign picks acos or 2π - acos, so the angle lies in [0, 2π]. Both have cosine
            // equal to dot, which is why dot is used as the cosine below.
            if (crossSignZ < 0.0f) {
                angle = Trigonometry.acos(dot);
            } else {
                angle = 6.2831855f - Trigonometry.acos(dot);
            }
            float sinA = (float) Math.sin(angle);

            // rotate the basis about Y into the scratch matrix
            scratchMatrix[0]  =  matrixData[0] * dot + matrixData[2] * (-sinA);
            scratchMatrix[1]  =  matrixData[1];
            scratchMatrix[2]  =  matrixData[0] * sinA + matrixData[2] * dot;
            scratchMatrix[3]  =  matrixData[3];
            scratchMatrix[4]  =  matrixData[4] * dot + matrixData[6] * (-sinA);
            scratchMatrix[5]  =  matrixData[5];
            scratchMatrix[6]  =  matrixData[4] * sinA + matrixData[6] * dot;
            scratchMatrix[7]  =  matrixData[7];
            scratchMatrix[8]  =  matrixData[8] * dot + matrixData[10] * (-sinA);
            scratchMatrix[9]  =  matrixData[9];
            scratchMatrix[10] =  matrixData[8] * sinA + matrixData[10] * dot;
            scratchMatrix[11] =  matrixData[11];

            // copy rotated matrix back
            System.arraycopy(scratchMatrix, 0, matrixData, 0, 16);
            return true;
        }
        // No triangle was hit. A positive side advances two waypoints and asks the caller to
        // retry. Otherwise the index steps back two, wrapping from 0 to the last quad.
        float proj = dx * sx + dy * sy + dz * sz;
        if (waypointIndex != GameData.course.waypoints.length - 4) {
            if (proj > 0.0f) {
                stuckTimer = 0.0f;
                waypointIndex += 2;
                return false;
            }
            // Zero means no timer is running. The first frame without progress stores the game
            // time. More than 5500 later the kart respawns, using the current quad before the
            // index steps back.
            if (stuckTimer == 0.0f) stuckTimer = GameData.gameTime;
            if (GameData.gameTime - stuckTimer > 5500.0f) {
                respawn();
                GameData.app.sparks.emit(sx, sy, sz);
                stuckTimer = 0.0f;
            }
            waypointIndex = waypointIndex == 0 ? GameData.course.waypoints.length - 4
                                               : waypointIndex - 2;
            return true;
        }
        // Leaving the last quad forward wraps to quad 0 and passes this kart's slot to resetRace.
        if (proj > 0.0f) {
            stuckTimer = 0.0f;
            waypointIndex = 0;
            GameData.race.resetRace(track.slot);
            return false;
        }
        if (stuckTimer == 0.0f) stuckTimer = GameData.gameTime;
        if (GameData.gameTime - stuckTimer > 5500.0f) {
            respawn();
            GameData.app.sparks.emit(sx, sy, sz);
            stuckTimer = 0.0f;
        }
        waypointIndex = waypointIndex == 0 ? GameData.course.waypoints.length - 4
                                           : waypointIndex - 2;
        return true;
    }

    // wall collision + steering
    private final void updateSteering(float dt) {
        force.set(0.0f, 0.0f, 0.0f);
        // test right side: plane of corner C, inverted normal
        ray.setPlane(cornerC, -crossX, -crossY, -crossZ);
        // collided ends up holding the left-side result, since the second call overwrites it.
        resolvePlane(cornerA, ray, -1, dt);
        // test left side: plane of corner B, normal = cross
        ray.setPlane(cornerB, crossX, crossY, crossZ);
        resolvePlane(cornerB, ray, 1, dt);
    }

    /**
     * Pushes the kart back from a wall plane; returns true on a hit.
     */
    private boolean resolvePlane(Vector3 corner, Ray plane, int side, float dt) {
        // Probe length is velocity × 10·dt, matching the ×10 position step in applyDrive.
        float stepSize = 10.0f * dt;
        float offX = velocity.x * stepSize;
        float offY = velocity.y * stepSize;
        float offZ = velocity.z * stepSize;

        // push kart out to safe distance from plane
        float lift = params[18] * 2.0f;
        float px = -plane.normalX * lift + position.x;
        float py = -plane.normalY * lift + position.y;
        float pz = -plane.normalZ * lift + position.z;
        float cdx = px - corner.x;
        float cdy = py - corner.y;
        float cdz = pz - corner.z;
        float dist = cdx * plane.normalX + cdy * plane.normalY + cdz * plane.normalZ;
        while (dist < 0.0f) {
            px += plane.normalX;
            py += plane.normalY;
            pz += plane.normalZ;
            float ex = px - corner.x;
            float ey = py - corner.y;
            float ez = pz - corner.z;
            dist = ex * plane.normalX + ey * plane.normalY + ez * plane.normalZ;
            if (index == 7 && GameData.mode == 1) {
                GameData.race.hitCount += 2;
                if (GameData.soundFlags[0] == 1) {
                    GameData.sound.play(2, 100, 1);
                }
            }
        }

        // velocity direction segment
        float endX = offX + px;
        float endY = offY + py;
        float endZ = offZ + pz;
        dx = endX - px;
        dy = endY - py;
        dz = endZ - pz;

        // find t where segment intersects plane
        float t = (plane.offset - (plane.normalX * px + plane.normalY * py + plane.normalZ * pz))
                / (plane.normalX * dx + plane.normalY * dy + plane.normalZ * dz);
        // Written as a negation so NaN counts as a miss. NaN comes from a zero or parallel probe,
        // where the denominator is 0.
        if (!(t >= -1.0f && t <= 1.0f)) {
            collided = false;
            return false;
        }
        // compute hit point
        dx *= t;
        dz *= t;
        // offset hit point away from wall
        float lift2 = 1.5f + params[18] * 2.0f;
        position.x = px + dx + plane.normalX * lift2;
        matrixData[3] = position.x;
        position.z = pz + dz + plane.normalZ * lift2;
        matrixData[11] = position.z;
        velocity.scale(0.9f);
        // kick steering away from wall
        steerAngle = side > 0 ? steerAngle + 0.02f : steerAngle - 0.02f;
        collided = true;
        return true;
    }

    /**
     * Drive physics + matrix rebuild.
     */
    private final void applyDrive(float dt) {
        cacheAxes();
        float yaw = Trigonometry.atan2(frontX, frontZ);
        float sinY = (float) Math.sin(yaw);
        float cosY = (float) Math.cos(yaw);
        // project velocity onto local axes
        forwardSpeed = cosY * velocity.z + sinY * velocity.x;
        lateralSpeed = -sinY * velocity.z + cosY * velocity.x;

        // drive torque minus grip limit if moving forward
        float torqueIn = torque;
        if (forwardSpeed >= 0.0f) {
            torqueIn -= gripLimit;
        }
        // drag force on each axis
        sx = -(params[15] * forwardSpeed
             + params[11] * forwardSpeed * Math.abs(forwardSpeed));
        sz = -(params[16] * lateralSpeed
             + params[11] * lateralSpeed * Math.abs(lateralSpeed));
        dx = (torqueIn + sx) / params[14];
        dz = sz / params[14];
        // accel
        velocity.x += dt * (cosY * dz + sinY * dx);
        velocity.z += dt * (-sinY * dz + cosY * dx);
        // clamp tiny velocities
        if (velocity.x > -0.0001f && velocity.x < 0.0001f) velocity.x = 0.0f;
        if (velocity.z > -0.0001f && velocity.z < 0.0001f) velocity.z = 0.0f;
        // position (velocity scaled by 10)
        position.x += dt * velocity.x * 10.0f;
        position.z += dt * velocity.z * 10.0f;

        // Signed by forwardSpeed, so reversing gives a negative speed.
        speed = velocity.length() * Trigonometry.sign(forwardSpeed);

        matrixData[3]  = position.x;
        matrixData[11] = position.z;

        // rotate matrix around Y
        float wheel = (float) (params[12] / Math.sin(steerAngle));

        float turn = dt * (speed / wheel);
        // Any nonzero turn is kept at magnitude 1e-9 or more.
        if (turn > -1.0E-9f && turn < 0.0f) turn = -1.0E-9f;
        else if (turn < 1.0E-9f && turn > 0.0f) turn = 1.0E-9f;
        if (Math.abs(turn) > 0.0f) {
            // The translation is shifted before the yaw and shifted back after it, with axes
            // re-cached in between. The kart therefore pivots about an offset point, on the side
            // given by the turn sign.
            if (turn > 0.0f) {
                nudge(matrixData, 10.0f, -22.5f);
            } else {
                nudge(matrixData, -10.0f, -22.5f);
            }
            rotateYaw(matrixData, turn);
            cacheAxes();
            if (turn > 0.0f) {
                nudge(matrixData, -10.0f, 22.5f);
            } else {
                nudge(matrixData, 10.0f, 22.5f);
            }
        }
        setMatrix(matrixData);
        syncPositionFromMatrix();
        pathDist = Collision.distanceToPlane(cornerA, cornerC, position);

        // clamp backward speed
        if (speed < -5.0f) speed = -5.0f;

        // rpm from speed and gear ratio
        rpm = (int) (speed / params[13] * params[3 + gear] * 60.0f * params[10] / 6.2831855f);
        if (rpm < -4000) rpm = -4000;
        updateGear();
        // Stored for the next frame's applyDrive.
        torque = driveForce(rpm) * throttle * params[0] * params[3 + gear] * params[10];
    }

    /** shifts the translation: sideOffset along (frontZ, sideZ), forwardOffset along (frontX, sideX) */
    private void nudge(float[] m, float sideOffset, float forwardOffset) {
        m[3] += forwardOffset * frontX + sideOffset * frontZ;
        m[11] += forwardOffset * sideX + sideOffset * sideZ;
    }

    /** Sets a 4x4 matrix to identity */
    private static final void setIdentity(float[] m) {
        m[0]=1; m[1]=0; m[2]=0; m[3]=0;
        m[4]=0; m[5]=1; m[6]=0; m[7]=0;
        m[8]=0; m[9]=0; m[10]=1;m[11]=0;
        m[12]=0;m[13]=0;m[14]=0;m[15]=1;
    }

    /**
     * Respawn after being stuck.
     */
    private final void respawn() {
        dx = (cornerB.x - cornerA.x) / 2.0f + edgeX * 10.0f + cornerA.x;
        dy = (cornerB.y - cornerA.y) / 2.0f + edgeY * 10.0f + cornerA.y;
        dz = (cornerB.z - cornerA.z) / 2.0f + edgeZ * 10.0f + cornerA.z;
        throttle = 0.0f;
        setVelocity(0.0f, 0.0f, 0.0f);
        // move to the spawn point when it does not overlap another kart's sensor
        sensorB.set(dx, dz);
        // Other karts respawn only while the player's sensor is not touching them.
        if (contact && index != 7) return;
        for (int i = CollisionGroup.count - 1; i >= 0; i--) {
            if (i != index) {
                KartPhysics other = GameData.karts.get(i);
                // The move happens if any other kart's sensorA is clear of the spawn point. Each
                // clear kart repeats the same move. The basis is reset to the plain segment basis.
                if (!Collision.overlap(sensorB, other.sensorA)) {
                    setPosition(dx, dy, dz);
                    matrixData[0]  = crossX; matrixData[4]  = crossY; matrixData[8]  = crossZ;
                    matrixData[1]  = normalX;matrixData[5]  = normalY;matrixData[9]  = normalZ;
                    matrixData[2]  = edgeX;  matrixData[6]  = edgeY;  matrixData[10] = edgeZ;
                    needsReset = true;
                }
            }
        }
    }

    /**
     * Drive force for the given rpm; zero when reversing fast or above params[17].
     */
    private final float driveForce(int rpmValue) {
        if (speed < -5.0f) return 0.0f;
        if (speed * 2.2f < params[17]) {
            // Equals 0.1·(21000 - rpm). Example: rpm 1000 gives 2000, and rpm 21000 gives 0.
            return 100 * (1000 - (rpmValue - 20000)) * 0.001f;
        }
        return 0.0f;
    }

    /**
     * Gear selection based on speed ranges.
     */
    private final void updateGear() {
        // Bands are percentages of params[17], in speed·2.2 units: 0–20, 20–50, 50–60, 60–80,
        // 80–95, 95–100. Exact boundaries, zero speed and anything above 100% keep the current
        // gear.
        float unit = params[17] / 100.0f;
        float scaled = speed * 2.2f;
        if (speed > 0.0f && scaled < unit * 20.0f) {
            gear = 1;
        } else if (scaled > unit * 20.0f && scaled < unit * 50.0f) {
            gear = 2;
        } else if (scaled > unit * 50.0f && scaled < unit * 60.0f) {
            gear = 3;
        } else if (scaled > unit * 60.0f && scaled < unit * 80.0f) {
            gear = 4;
        } else if (scaled > unit * 80.0f && scaled < unit * 95.0f) {
            gear = 5;
        } else if (scaled > unit * 95.0f && scaled < unit * 100.0f) {
            gear = 6;
        } else if (speed < 0.0f) {
            gear = -1;
        }
    }

    // ----------------------------------------------------------------
    // Helper: sync position vector from matrix translation
    // ----------------------------------------------------------------
    private void syncPositionFromMatrix() {
        position.x = matrixData[3];
        position.y = matrixData[7];
        position.z = matrixData[11];
    }

    // ----------------------------------------------------------------
    // Helper: cache axis components from the matrix
    // ----------------------------------------------------------------
    private final void cacheAxes() {
        sideX  = matrixData[0];
        sideZ  = matrixData[8];
        frontX = matrixData[2];
        frontY = matrixData[6];
        frontZ = matrixData[10];
    }

    // ----------------------------------------------------------------
    // Helper: sync collision box and all sensors from matrix
    // ----------------------------------------------------------------
    private final void syncBoxAndSensors(float[] m) {
        // All three sensors are centred on the kart's XZ position.
        loadBoxMatrix(m);
        sensorA.set(m[3], m[11]);
        sensorC.set(m[3], m[11]);
        sensorB.set(m[3], m[11]);
    }

    // ----------------------------------------------------------------
    // Helper: box setCenter
    // ----------------------------------------------------------------
    private void setBoxCenter(float x, float y, float z) {
        box.centerX = x;
        box.centerY = y;
        box.centerZ = z;
    }

    // ----------------------------------------------------------------
    // Helper: box setExtents
    // ----------------------------------------------------------------
    private void setBoxSize(float halfX, float halfY, float halfZ) {
        box.halfX = halfX;
        box.halfY = halfY;
        box.halfZ = halfZ;
    }

    // ----------------------------------------------------------------
    // Helper: box rotation and center from the m[] array
    // ----------------------------------------------------------------
    private void loadBoxMatrix(float[] m) {
        box.r00 = m[0];  box.r10 = m[4];  box.r20 = m[8];
        box.r01 = m[1];  box.r11 = m[5];  box.r21 = m[9];
        box.r02 = m[2];  box.r12 = m[6];  box.r22 = m[10];
        box.centerX = m[3];
        box.centerY = m[7];
        box.centerZ = m[11];
    }

    // Helper: set translation and position
    private void setPosition(float x, float y, float z) {
        matrixData[3]  = x;
        matrixData[7]  = y;
        matrixData[11] = z;
        position.x = x;
        position.y = y;
        position.z = z;
    }

    // ----------------------------------------------------------------
    // Helper: rotate m around the Y axis by `angle` radians into matrixData
    // ----------------------------------------------------------------
    private void rotateYaw(float[] m, float angle) {
        float sinA = (float) Math.sin(angle);
        float cosA = (float) Math.cos(angle);
        scratchMatrix[0]  = m[0] * cosA + m[2] * (-sinA);
        scratchMatrix[1]  = m[1];
        scratchMatrix[2]  = m[0] * sinA + m[2] *  cosA;
        scratchMatrix[3]  = m[3];
        scratchMatrix[4]  = m[4] * cosA + m[6] * (-sinA);
        scratchMatrix[5]  = m[5];
        scratchMatrix[6]  = m[4] * sinA + m[6] *  cosA;
        scratchMatrix[7]  = m[7];
        scratchMatrix[8]  = m[8] * cosA + m[10] * (-sinA);
        scratchMatrix[9]  = m[9];
        scratchMatrix[10] = m[8] * sinA + m[10] *  cosA;
        scratchMatrix[11] = m[11];
        System.arraycopy(scratchMatrix, 0, matrixData, 0, 16);
    }

    // ----------------------------------------------------------------
    // Public: place kart at world pos with rotation
    // ----------------------------------------------------------------
    public final void placeAt(float x, float y, float z, float yawDegrees) {
        // The yaw is in degrees. Sensors and the box are synced here; sensorC waits for the next
        // syncBoxAndSensors.
        copyMatrix(track.params);
        matrix.identity();
        matrix.store(matrixData);
        setPosition(x, y, z);
        rotateYaw(matrixData, (float) Math.toRadians(yawDegrees));
        setMatrix(matrixData);
        syncPositionFromMatrix();
        sensorA.set(position.x, position.z);
        sensorB.set(position.x, position.z);
        setBoxCenter(position.x, position.y, position.z);
        loadBoxMatrix(matrixData);
    }

    // ----------------------------------------------------------------
    // Public: setParams
    // ----------------------------------------------------------------
    public final void setParams(float[] source) {
        // source must hold at least params.length floats. The box uses params[19] and params[18]
        // as half extents, with zero height.
        System.arraycopy(source, 0, params, 0, params.length);
        setBoxSize(params[19], 0.0f, params[18]);
    }

    // ----------------------------------------------------------------
    // setVelocity
    // ----------------------------------------------------------------
    private void setVelocity(float x, float y, float z) {
        velocity.set(x, y, z);
    }

    // ----------------------------------------------------------------
    // copyMatrix
    // ----------------------------------------------------------------
    private void copyMatrix(Matrix4 src) {
        matrix.set(src);
    }

    private void setMatrix(float[] m) {
        matrix.load(m);
    }

    private void getMatrix(float[] out) {
        matrix.store(out);
    }

    // ----------------------------------------------------------------
    // Public: getSpeed() (clamped to zero when negative)
    // ----------------------------------------------------------------
    public final float getSpeed() {
        // Callers never see a negative speed; reversing reads as 0.
        if (speed < 0.0f) return 0.0f;
        return speed;
    }

    // steps back through the segments until the kart lies on one
    private void findStartSegment() {
        boolean found = false;
        while (!found) {
            cornerA = GameData.course.waypoints[waypointIndex];
            cornerB = GameData.course.waypoints[waypointIndex + 1];
            cornerC = GameData.course.waypoints[waypointIndex + 2];
            cornerD = GameData.course.waypoints[waypointIndex + 3];
            found = Collision.triangleHit(position, cornerA, cornerB, cornerC, contactPoint);
            if (!found) {
                found = Collision.triangleHit(position, cornerC, cornerB, cornerD, contactPoint);
            }
            if (!found) {
                waypointIndex -= 2;
            }
        }
    }
}
