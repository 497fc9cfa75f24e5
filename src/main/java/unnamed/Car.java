/*
 * Simulates one car driving over a track whose outline is a list of points taken four at a time as
 * a section, with car-to-car and track-edge collisions. After setup and loadPreset, reset finds
 * the section under the car, and update then runs once per frame. Within update, step syncs the
 * collision shapes, resolves contacts with other cars, walks the section index forward or back and
 * pushes the car off the section edges. applyPhysics then integrates forces, turns the body and
 * derives gear, rpm and the drive force used on the next frame. The shared state is the row-major
 * 4x4 array matrix, mirrored into the M3G transform, whose translation is copied to and from
 * position and whose columns give rightAxis and forward, while other cars are reached through
 * Globals.graph, whose edges mark pairs to test.
 */
package unnamed;

import javax.microedition.m3g.Transform;

public final class Car
{
    private SceneNode node;
    public Transform transform; // Current mesh transform

    /**
     * Row-major as filled by Transform.get: the translation sits at 3, 7 and 11, extractAxes reads
     * the first column as rightAxis and the third as forward, and writeAxes fills the first three
     * columns.
     */
    public float[] matrix; // Current mesh transform as a 4x4 array

    /**
     * Basis of the current section from Trigonometry.computeBasis, rebuilt only when the car
     * reaches a new segment and written by writeAxes as the matrix's first, second and third
     * columns in this order.
     */
    private Vector3 surfaceNormal;
    private Vector3 surfaceTangent;
    private Vector3 surfaceUp;

    public Vector3 rightAxis; // Side axis of the car
    public Vector3 forward; // Forward axis of the car

    /**
     * Angle in radians from 0 to 2π between forward and the new section's tangent, measured on
     * entering a section and used to turn the fresh section basis back to the car's own heading.
     */
    private float heading;
    /**
     * Squared distance from position to the segment from pointA to pointC, refreshed at the end of
     * applyPhysics.
     */
    public float sideOffset;
    
    public int index;
    public int setupIndex;
    /**
     * First of the four outline points that form the current section; it moves by two, wraps
     * between 0 and outlinePoints.length − 4, and must leave segment + 3 inside the array.
     */
    public int segment;
    /**
     * Segment whose basis was last applied; −1 forces a rebuild on the next contact.
     */
    private int lastSegment;

    /**
     * Once a section is loaded these alias the track's own Vector3 objects, so writing through
     * them would change the track outline.
     */
    private Vector3 pointA, pointB, pointC, pointD;

    /**
     * All three circles are centred on the car's (x, z); bodyCircle has radius params[18],
     * respawnCircle four times that, and rangeCircle a fixed 500.
     */
    public Transform2D bodyCircle;
    public Transform2D rangeCircle;
    /**
     * Written by the car with index 7 for every other car: true only when that car is ahead of it
     * and within range; respawn reads it.
     */
    public boolean collidable;

    public Transform2D respawnCircle;

    /**
     * Oriented box for boxesOverlap: axes and centre come from loadMatrix, half extents from
     * loadPreset.
     */
    public BodyMatrix bodyMatrix;
    /**
     * Unit vector from this car to the other during a collision, later scaled by the closing
     * speed.
     */
    public Vector3 separation;

    /**
     * Holds a car's new velocity after a collision before it is copied into velocity.
     */
    private Vector3 impulse;
    private Vector3 respawnPos;
    private Vector3 hitPos;
    private Vector3 hitPoint;
    private Vector3 offsetVec;
    /**
     * Scratch vectors for collideWall: probe is the ray start, probeEnd its end, probeDelta the
     * offset from the edge point.
     */
    private Vector3 probeEnd;
    private Vector3 probe;
    private Vector3 probeDelta;
    private Projector projector;
    private Vector3 scratch;
    private Vector3 up;
    
    public Vector3 position;
    public Vector3 velocity;
    private Vector3 localVel;
    private Vector3 worldAccel;
    private Vector3 localAccel;
    private Vector3 totalForce;
    private Vector3 dragForce;
    private Vector3 engineForce;
    private Vector3 surfacePoint;
    
    public float wheelTurns;
    public int rpm;
    public float throttle;
    public float brakeValue;
    /**
     * Selects the ratio params[3 + gear]: −1 reads params[2], and 0 to 6 read params[3] to
     * params[9].
     */
    public int gear;
    public float torque;
    private float driveTorque;
    /**
     * Computed at the end of applyPhysics and applied at the start of the next call, so throttle
     * changes act one update later.
     */
    private float driveForce;
    public float steerInput;
    public float steerDelta;
    private float speed;
    private float bodyAngle;
    private float yawRate;

    /**
     * Set when a wall push happened; it is cleared in checkTrackWalls, which runs after
     * checkCollisions, so the car-push loop sees the previous update's value.
     */
    private boolean collided;
    /**
     * Set by respawn on a successful placement and not cleared anywhere in this class.
     */
    public boolean respawned = false;

    public Vector3 forceSum;
    public Vector3[] corners;

    /**
     * raceTime at which the car first failed to find the next section; 0 means no timing is
     * running.
     */
    public float stuckTime = 0;

    /**
     * Scratch for rotations; indices 12 to 15 are only written by setIdentity, so each full copy
     * into matrix also sets its bottom row to 0, 0, 0, 1.
     */
    private float[] tempMatrix;

    /**
     * One row per setup, chosen by loadPreset. Indices as read below: 0 scales torque, 2 to 9 are
     * gear ratios, 10 multiplies rpm and drive force, 11 is quadratic drag, 12 feeds the turn
     * radius, 13 divides speed into wheelTurns, 14 divides force into acceleration, 15 and 16 are
     * linear drag along and across the heading, 17 is the speed limit and gear scale, and 18 and
     * 19 are the box half length and half width.
     */
    public static float[][] presets = new float[][]
    {
        {1, 6.0F, 1, 5.5F, 3.5F, 2.5F, 2.0F, 1.8F, 1.5F, 1.34F, 3.6F, 0.387F, 3.0F, 0.5F, 800.0F, 30.0F, 1500.0F, 146.0F, 24.0F, 10.0F, 17.0F},
        {1, 6.0F, 1, 5.5F, 3.5F, 2.5F, 2.0F, 1.8F, 1.5F, 1.30F, 3.6F, 0.387F, 3.0F, 0.5F, 800.0F, 30.0F, 1500.0F, 150.0F, 21.5F, 9.5F, 16.0F},
        {1, 6.0F, 1, 5.5F, 3.5F, 2.5F, 2.0F, 1.8F, 1.5F, 1.30F, 3.6F, 0.387F, 3.0F, 0.5F, 800.0F, 30.0F, 1500.0F, 150.0F, 21.5F, 9.5F, 16.0F},
        {1, 6.0F, 1, 5.5F, 3.5F, 2.5F, 2.0F, 1.8F, 1.5F, 1.05F, 3.6F, 0.387F, 3.0F, 0.5F, 800.0F, 30.0F, 1500.0F, 185.0F, 28.0F, 11.5F, 16.0F},
        {1, 6.0F, 1, 5.5F, 3.5F, 2.5F, 2.0F, 1.8F, 1.5F, 1.05F, 3.6F, 0.387F, 3.0F, 0.5F, 800.0F, 30.0F, 1500.0F, 185.0F, 28.0F, 11.5F, 16.0F},
        {1, 6.0F, 1, 5.5F, 3.5F, 2.5F, 2.0F, 1.8F, 1.5F, 1.05F, 3.6F, 0.387F, 3.0F, 0.5F, 800.0F, 30.0F, 1500.0F, 185.0F, 28.0F, 11.5F, 16.0F},
        {1, 6.0F, 1, 5.5F, 3.5F, 2.5F, 2.0F, 1.8F, 1.5F, 1.05F, 3.6F, 0.387F, 3.0F, 0.5F, 800.0F, 30.0F, 1500.0F, 185.0F, 28.0F, 11.5F, 16.0F},
        {1, 6.0F, 1, 5.5F, 3.5F, 2.5F, 2.0F, 1.8F, 1.5F, 1.05F, 3.6F, 0.387F, 3.0F, 0.5F, 800.0F, 30.0F, 1500.0F, 185.0F, 28.0F, 11.5F, 16.0F},
        {1, 6.0F, 1, 5.5F, 4.5F, 4.0F, 3.5F, 3.0F, 2.5F, 1.60F, 3.6F, 0.387F, 3.0F, 0.5F, 800.0F, 30.0F, 1500.0F, 120.0F, 27.5F, 12.0F, 25.0F},
        {1, 6.0F, 1, 5.5F, 3.5F, 2.5F, 2.0F, 1.8F, 1.5F, 1.18F, 3.6F, 0.387F, 3.0F, 0.5F, 800.0F, 30.0F, 1500.0F, 164.0F, 30.5F, 11.5F, 17.0F},
        {1, 6.0F, 1, 5.5F, 3.5F, 2.5F, 2.0F, 1.8F, 1.5F, 1.18F, 3.6F, 0.387F, 3.0F, 0.5F, 800.0F, 30.0F, 1500.0F, 164.0F, 27.5F, 11.5F, 15.0F},
        {1, 6.0F, 1, 5.5F, 3.5F, 2.5F, 2.0F, 1.8F, 1.5F, 1.18F, 3.6F, 0.387F, 3.0F, 0.5F, 800.0F, 30.0F, 1500.0F, 164.0F, 27.5F, 11.5F, 15.0F},
    };

    /**
     * Copy of one preset row; all zero until loadPreset runs.
     */
    public float[] params;

    /**
     * Allocates every vector once and takes the start pose from node.transform; params stays zero,
     * so loadPreset must run before reset reads params[18].
     */
    public final void setup(SceneNode node)
    {
        this.node = node;
        this.index = node.index;

        setupIndex = -1;

        transform = new Transform();
        matrix = new float[16];
        tempMatrix = new float[16];

        this.position = new Vector3();
        this.bodyCircle = new Transform2D();
        new Transform2D();
        this.rangeCircle = new Transform2D();
        this.respawnCircle = new Transform2D();
        this.bodyMatrix = new BodyMatrix();

        this.velocity = new Vector3();
        this.localVel = new Vector3();
            
        this.lastSegment = -1;
        
        this.impulse = new Vector3();
        this.worldAccel = new Vector3();
        this.localAccel = new Vector3();
        this.totalForce = new Vector3();
        this.dragForce = new Vector3();
        this.engineForce = new Vector3();
        this.separation = new Vector3();

        this.surfaceNormal = new Vector3();
        this.surfaceTangent = new Vector3();
        this.surfaceUp = new Vector3();

        this.rightAxis = new Vector3();
        this.forward = new Vector3();

        this.pointA = new Vector3(-1, 1, 2);
        this.pointB = new Vector3(-1, 1, -1);
        this.pointC = new Vector3(2, 1, -1);
        this.pointD = new Vector3(-1, 1, -1);

        this.hitPos = new Vector3();
        this.hitPoint = new Vector3();
        this.offsetVec = new Vector3();
        this.probeEnd = new Vector3();
        this.probe = new Vector3();
        this.probeDelta = new Vector3();
        this.up = new Vector3();
        this.projector = new Projector();
        this.scratch = new Vector3();
        this.respawnPos = new Vector3();
        this.surfacePoint = new Vector3();

        this.lastSegment = -1;
        this.steerDelta = 0;
        this.steerInput = 0;
        this.throttle = 0;
        this.brakeValue = 0;
        this.speed = 0;
        this.gear = 0;
        this.rpm = 0;
        this.wheelTurns = 0;
        this.yawRate = 0;
        this.heading = 0;
        this.sideOffset = 0;

        // transform copies node.transform, then matrix and position are read back from it, so
        // position starts at the node's translation.
        setIdentity(tempMatrix);
        setTransform(node.transform);
        readTransform(matrix);

        syncPosition();

        this.params = new float[presets[0].length];
        this.forceSum = new Vector3();
        corners = new Vector3[4];
        corners[0] = new Vector3();
        corners[1] = new Vector3();
        corners[2] = new Vector3();
        corners[3] = new Vector3();

        collided = false;
        collidable = true;
    }

    /**
     * Drops every reference; afterwards only setup can make the car usable again.
     */
    public final void release()
    {
        corners = null;
        forceSum = null;
        params = null;
        surfacePoint = null;
        respawnPos = null;
        scratch = null;
        projector = null;
        up = null;
        probeDelta = null;
        probe = null;
        probeEnd = null;
        offsetVec = null;
        hitPoint = null;
        hitPos = null;
        pointD = null;
        pointC = null;
        pointB = null;
        pointA = null;
        forward = null;
        rightAxis = null;
        surfaceUp = null;
        surfaceTangent = null;
        surfaceNormal = null;
        separation = null;
        engineForce = null;
        dragForce = null;
        totalForce = null;
        localAccel = null;
        worldAccel = null;
        impulse = null;
        localVel = null;
        velocity = null;
        bodyMatrix = null;
        respawnCircle = null;
        rangeCircle = null;
        bodyCircle = null;
        position = null;
        tempMatrix = null;
        matrix = null;
        transform = null;
    }

    /**
     * Clears motion and input, sizes the circles from params and finds the section under the car;
     * it needs loadPreset first and a position that lies over some section.
     */
    public final void reset()
    {
        throttle = 0;
        brakeValue = 0;
        steerInput = 0;
        steerDelta = 0;
        steerInput = 0;
        throttle = 0;
        brakeValue = 0;
        speed = 0;
        gear = 0;
        rpm = 0;
        wheelTurns = 0;
        yawRate = 0;
        heading = 0;
        sideOffset = 0;
        lastSegment = -1;
        velocity.set(0,0,0);
        localVel.set(0,0,0);
        localAccel.set(0,0,0);
        worldAccel.set(0,0,0);
        impulse.set(0,0,0);
        probeEnd.set(0,0,0);
        engineForce.set(0,0,0);
        totalForce.set(0,0,0);
        dragForce.set(0,0,0);

        // Start from the last section; advanceToStart walks backward from here.
        segment = Globals.track.outlinePoints.length - 4;

        collidable = true;

        setIdentity(tempMatrix);
        driveForce = 0;

        // For preset 0 this gives a body radius of 24 and a respawn radius of 96.
        bodyCircle.radius = params[18];
        respawnCircle.radius = params[18] * 4;
        rangeCircle.radius = 500; // Large radius for the range check

        // Sync box and circles to the current matrix before searching sections.
        applyMatrix(matrix);

        advanceToStart();
    }

    /**
     * Collision and track passes run before physics, so physics uses this update's section and
     * velocities.
     */
    public final void update(float deltaTime)
    {
        step(deltaTime);
        applyPhysics(deltaTime);
    }

    private void step(float deltaTime)
    {
        applyMatrix(matrix);
        checkCollisions();
        while (!stepCollision());
        // Runs after the section search so the wall tests use this update's pointA, pointB, pointC
        // and surfaceUp.
        checkTrackWalls(deltaTime);
    }

    /**
     * Car-versus-car pass. Each pair is resolved once and then cleared with setEdge.
     */
    private void checkCollisions()
    {
        for (int i = Graph.nodeCount - 1; i >= 0; i--)
        {
            if (i != index)
            {
                Car car = Globals.graph.getNode(i);

                // Only car 7 does this: another car counts as collidable only if it is ahead
                // (positive dot with forward) and the range circles overlap.
                if (index == 7)
                {
                    float toOtherX;
                    float toOtherY;
                    float toOtherZ;
                    boolean ahead;

                    toOtherX = car.position.x - position.x;
                    toOtherY = car.position.y - position.y;
                    toOtherZ = car.position.z - position.z;

                    if ((forward.x * toOtherX) + (forward.y * toOtherY) + (forward.z * toOtherZ) > 0)
                    {
                        if (Intersections.circlesOverlap(rangeCircle, car.rangeCircle))
                        {
                            ahead = true;
                        }
                        else
                        {
                            ahead = false;
                        }
                    }
                    else
                    {
                        ahead = false;
                    }

                    car.collidable = ahead;
                }

                // A graph edge marks the pair as a candidate; the pair must also be within 100
                // units (squared 10000) and have overlapping boxes.
                boolean hasCollided = Globals.graph.hasEdge(index, i);

                if (hasCollided)
                {
                    if (Vector3.distanceSquared(position, car.position) < (100 * 100))
                    {
                        hasCollided = Intersections.boxesOverlap(bodyMatrix, car.bodyMatrix);
                    }
                    else
                    {
                        hasCollided = false;
                    }
                }

                if (hasCollided)
                {
                    separation.setDifference(car.position, position);
                    separation.normalize();

                    {
                        // Each pass moves this car one unit away along separation and refreshes
                        // the box centre until the boxes part; it does not run while collided is
                        // set.
                        while ((Intersections.boxesOverlap(bodyMatrix, car.bodyMatrix)) && (!collided))
                        {

                            // The counter and sound advance once per push step, not once per
                            // collision.
                            if ((index == 7) && (Globals.gameState == 1))
                            {
                                Globals.session.progressCounter++;
                                if (Globals.settings[0] == 1)
                                {
                                    Globals.audio.play(2, 100, 1);
                                }
                            }

                            position.x -= separation.x;
                            position.y -= separation.y;
                            position.z -= separation.z;

                            setBodyCenter(position.x, position.y, position.z);

                        }
                    }

                    Globals.graph.setEdge(index, i, false);

                    // The pushed x and z survive because stepCollision reloads matrix from
                    // transform and applyPhysics later writes position.x and position.z back into
                    // it.
                    matrix[3] = position.x;
                    matrix[7] = position.y;
                    matrix[11] = position.z;

                    float closingSpeed;

                    // Example: with velocities (5,0,0) and (1,0,0) and separation (1,0,0),
                    // closingSpeed is 4, so this car leaves at (1,0,0) and the other at (5,0,0).
                    closingSpeed = (Vector3.dot(velocity,separation) - Vector3.dot(car.velocity,separation));

                    separation.scale(closingSpeed);

                    // Exchange the velocity components along the separation axis
                    impulse.setDifference(velocity, separation);
                    Vector3.sumTo(car.impulse, car.velocity, separation);
                    // Vertical motion is dropped so a collision cannot lift or sink a car.
                    impulse.y = 0;
                    car.impulse.y = 0;

                    car.velocity.set(car.impulse);
                    velocity.set(impulse);

                }
            }
        }
    }

    /**
     * Tests the current section; returns false when it advanced forward and the new section must
     * be tested, true otherwise.
     */
    private boolean stepCollision()
    {
        float tmpValA;
        float normalX;
        boolean done;

        done = true;

        {
            float edgeX;
            float edgeY;


                // Reload matrix from transform so the axes and section basis start from the last
                // committed pose.
                readTransform(matrix);
                extractAxes();

                pointA = Globals.track.outlinePoints[segment];
                pointB = Globals.track.outlinePoints[segment + 1];
                pointC = Globals.track.outlinePoints[segment + 2];
                pointD = Globals.track.outlinePoints[segment + 3];

                edgeX = pointA.x - pointB.x;
                edgeY = pointA.y - pointB.y;
                tmpValA = pointA.z - pointB.z;

                // (normalX, normalY, normalZ) is (A-B) crossed with world up, (-dz, 0, dx), which
                // is horizontal and at right angles to the start edge. For A=(0,0,0) and
                // B=(-10,0,0) it is (0,0,10).
                normalX = (edgeY * 0) - (tmpValA * 1);
                float normalY = (tmpValA * 0) - (edgeX * 0);
                float normalZ = (edgeX * 1) - (edgeY * 0);

                // Position relative to pointA, used for the side test when no triangle contains
                // the car.
                float relX = (position.x - pointA.x);
                float relY = (position.y - pointA.y);
                float relZ = (position.z - pointA.z);

                boolean contactMade;

                // The section quad A, B, C, D is tested as triangles A-B-C and C-B-D; surfacePoint
                // receives the projected point.
                if (!(contactMade = Intersections.projectOntoTriangle(position, pointA, pointB, pointC, surfacePoint)))
                {
                    contactMade = Intersections.projectOntoTriangle(position, pointC, pointB, pointD, surfacePoint);
                }

                if (contactMade)
                {
                    // Snap the car's height to the surface.
                    matrix[7] = surfacePoint.y;

                    if (lastSegment != segment)
                    {
                        lastSegment = segment;

                        // Replace the orientation with the section basis, then turn it about Y by
                        // heading so the car keeps its direction relative to the old forward.
                        Trigonometry.computeBasis(pointA, pointB, pointC, surfaceUp, surfaceNormal, surfaceTangent);

                        writeAxes(surfaceUp, surfaceNormal, surfaceTangent, matrix);

                        // The sign of up.y tells which way forward is turned from the tangent,
                        // choosing acos or 2π − acos.
                        up.setCross(forward, surfaceTangent);

                        up.normalize();

                        float cos = (Vector3.dot(forward, surfaceTangent));

                        // Rounding can push the dot outside [-1, 1], where acos is undefined.
                        if (cos > 1.0f)
                        {
                            cos = 1.0f;
                        }
                        else if (cos < -1.0f)
                        {
                            cos = -1.0f;
                        }

                        if (up.y < 0)
                        {
                            heading = Trigonometry.acos(cos);
                        }
                        else
                        {
                            heading = 6.2831855f - Trigonometry.acos(cos);
                        }


                        // cos(heading) equals the clamped dot product for both branches, so it
                        // is used as the cosine here and only sin is computed.
                        float sin = (float)Math.sin(heading);

                        // Same Y rotation as rotateY, with the clamped dot as cosine.
                        tempMatrix[0] = (matrix[0] * cos) + (matrix[2] * (-sin));
                        tempMatrix[1] = matrix[1];
                        tempMatrix[2] = (matrix[0] * sin) + (matrix[2] * cos);
                        tempMatrix[3] = matrix[3];

                        tempMatrix[4] = (matrix[4] * cos) + (matrix[6] * (-sin));
                        tempMatrix[5] = matrix[5];
                        tempMatrix[6] = (matrix[4] * sin) + (matrix[6] * cos);
                        tempMatrix[7] = matrix[7];

                        tempMatrix[8] = (matrix[8] * cos) + (matrix[10] * (-sin));
                        tempMatrix[9] = matrix[9];
                        tempMatrix[10] = (matrix[8] * sin) + (matrix[10] * cos);
                        tempMatrix[11] = matrix[11];


                        for (int i = 0; i < tempMatrix.length; i++)
                        {
                            matrix[i] = tempMatrix[i];
                        }
                    }
                }
                else
                {
                    // Which side of the section start the car is on
                    tmpValA = relX * normalX;
                    tmpValA = tmpValA + (relY * normalY);
                    tmpValA = tmpValA + (relZ * normalZ);

                    // Every section except the last steps by two; the last wraps to 0 and records
                    // a lap.
                    if (segment != Globals.track.outlinePoints.length - 4)
                    {

                        // On the positive side of the start edge the car is taken to be in the
                        // next section; done = false makes step test again.
                        if (tmpValA > 0)
                        {
                            stuckTime = 0;
                            segment = segment +2;
                            done = false;
                        }
                        else
                        {
                               // Timing starts only once; the same start time carries across
                               // updates until a forward move or respawn clears it.
                               if (stuckTime == 0)
                               {
                                   stuckTime = Globals.raceTime;
                               }

                            // If the car stays behind a section for more than 5500 time units, it
                            // is repositioned by respawn.
                            if ((Globals.raceTime - stuckTime) > 5500)
                            {
                                if (index == 7)
                                {
                                    Engine.startFadeIn(16, -1);
                                }

                                // respawn may leave the car in place; the timer is reset either
                                // way, so another try comes after a further 5500.
                                respawn();
                                // respawnMarker gets the unnormalised edge normal.
                                Globals.scene.respawnMarker.set(normalX, normalY, normalZ);
                                stuckTime = 0;
                            }

                            // Step back one section, wrapping from 0 to the last section at length
                            // − 4.
                            if (segment == 0)
                            {
                                segment = Globals.track.outlinePoints.length;
                                segment = segment -4;
                            }
                            else
                            {
                                segment = segment -2;
                            }
                        }
                    }
                    else
                    {

                        // Crossing the last section's start edge wraps to section 0 and counts a
                        // lap for this car's index.
                        if(tmpValA > 0)
                        {
                            stuckTime = 0;
                            segment = 0;

                            Globals.session.recordLap(index);

                            done = false;
                        }
                        else
                        {
                               if (stuckTime == 0)
                               {
                                   stuckTime = Globals.raceTime;
                               }

                            if ((Globals.raceTime - stuckTime) > 5500)
                            {
                                if (index == 7)
                                {
                                    Engine.startFadeIn(16, -1);
                                }
                                respawn();
                                Globals.scene.respawnMarker.set(normalX, normalY, normalZ);
                                stuckTime = 0;
                            }

                            if (segment == 0)
                            {
                                segment = Globals.track.outlinePoints.length;
                                segment = segment -4;
                            }
                            else
                            {
                                segment = segment -2;
                            }
                        }
                    }
                }
        }

        return done;
    }

    /**
     * forceSum and collided are cleared each frame. The two edges are tested with opposite plane
     * normals, and side tells collideWall which way to nudge steering.
     */
    private void checkTrackWalls(float deltaTime)
    {
        forceSum.set(0,0,0);
        collided = false;

        // scratch is surfaceUp reversed, so the two edges get opposite directions; surfaceUp is
        // the basis vector writeAxes puts in the matrix's first column.
        scratch.set(surfaceUp);
        scratch.scale(-1.0f);

        // Test both edges of the current section
        projector.project(pointC,scratch);

        // side −1 lowers steerInput on a hit at pointA's edge; the pointB edge raises it.
        collideWall(pointA, projector, -1, deltaTime);

        projector.project(pointB,surfaceUp);

        collideWall(pointB, projector, 1, deltaTime);
    }

    /**
     * Casts this update's displacement from a probe set behind the car and, on a plane hit, puts
     * the car a fixed distance off the plane along projector.axis, slows it and nudges steering.
     * projector.axis and projector.projection come from the preceding project call.
     */
    private boolean collideWall(Vector3 point, Projector projector, int side, float deltaTime)
    {
        boolean collisionMade;

        // Displacement over this update; the factor 10 matches the scale applyPhysics uses to move
        // position.
        probeEnd.set(velocity);
        probeEnd.scale(10 * deltaTime);

        // The probe starts 2 × params[18] behind position along the axis, 48 units for preset 0.
        probe.set(projector.axis);
        probe.scale(-1);
        probe.scale(params[18] * 2); // Move the probe back by the car size
        probe.add(position);

        probeDelta.setDifference(probe,point);

        float planeDist = Vector3.dot(probeDelta,projector.axis);

        while (planeDist < 0) // Step the probe along the normal until it reaches the boundary plane
        {
            probe.add(projector.axis);
            probeDelta.setDifference(probe,point);
            planeDist = Vector3.dot(probeDelta,projector.axis);

            // Counter and sound advance once per probe step.
            if ((index == 7) && (Globals.gameState == 1))
            {
                Globals.session.progressCounter++;
                if (Globals.settings[0] == 1)
                {
                    Globals.audio.play(2, 100, 1);
                }
            }
        }

        // probeEnd becomes the probe plus displacement, the ray's end point.
        probeEnd.add(probe);

        if (Intersections.rayPlaneHit(probe, probeEnd, projector.axis, projector.projection, hitPos) > 0)
        {
            // Push the car away from the boundary
            offsetVec.set(projector.axis);
            // The offset is 1.5 + 2 × params[18], 49.5 units for preset 0.
            offsetVec.scale(1.5f + (params[18] * 2));
            Vector3.sumTo(hitPoint, hitPos, offsetVec);

            // Only x and z move; height stays as set by the section.
            position.x = hitPoint.x;
            position.z = hitPoint.z;

            matrix[3] = position.x;
            matrix[11] = position.z;

            // A hit costs 10% of speed.
            velocity.scale(0.9f);

            collisionMade = true;

            if (side > 0)
            {
                steerInput = steerInput + 0.02f;
            }
            else
            {
                steerInput = steerInput - 0.02f;
            }

            collided = true;
        }
        else
        {
            collisionMade = false;
        }

        return collisionMade;
    }

    /**
     * Integrates forces in the car's frame, moves the car, turns it about a pivot and derives
     * gear, rpm and the next drive force.
     */
    private void applyPhysics(float deltaTime)
    {
        float c, s;
        float checkVal;
        float turnRadius;

        extractAxes();

        // bodyAngle only supplies sin and cos to rotate between world (x, z) and the heading
        // frame.
        bodyAngle = Trigonometry.atan2(forward.x, forward.z);

        s = (float)Math.sin(bodyAngle);
        c = (float)Math.cos(bodyAngle);

        // localVel.x is velocity along the heading (s, c) in (x, z), and localVel.z is the
        // velocity across it.
        localVel.x = (c * velocity.z) + (s * velocity.x);
        localVel.z = (-s * velocity.z) + (c * velocity.x);

        engineForce.x = driveForce;
        // Braking subtracts only while moving forward or at rest.
        if (localVel.x >= 0)
        {
            engineForce.x -= brakeValue;
        }
        // Drag is linear plus quadratic in each direction; lateral linear drag is 1500 against 30
        // for preset 0, which resists sliding. Example: localVel.x = 10 gives −(300 + 38.7) =
        // −338.7.
        dragForce.x = -((params[15] * localVel.x) + (params[11] * localVel.x * Math.abs(localVel.x)));
        dragForce.z = -((params[16] * localVel.z) + (params[11] * localVel.z * Math.abs(localVel.z)));

        totalForce.x = engineForce.x + dragForce.x;
        totalForce.z = engineForce.z + dragForce.z;

        // params[14] acts as mass: −338.7 / 800 ≈ −0.42.
        localAccel.x = totalForce.x / params[14];
        localAccel.z = totalForce.z / params[14];

        // Rotate acceleration back to world axes with the inverse of the earlier rotation.
        worldAccel.x = (c * localAccel.z) + (s * localAccel.x);
        worldAccel.z = (-s * localAccel.z) + (c * localAccel.x);

        velocity.x += deltaTime * worldAccel.x;
        velocity.z += deltaTime * worldAccel.z;

        checkVal = 0.0001f;

        // Components smaller than 0.0001 in size snap to zero so the car comes to rest.
        if ((velocity.x > -checkVal) && (velocity.x < checkVal))
        {
            velocity.x = 0;
        }

        if ((velocity.z > -checkVal) && (velocity.z < checkVal))
        {
            velocity.z = 0;
        }

        // Position moves 10 units per unit of velocity per time step.
        position.x += deltaTime * velocity.x * 10;
        position.z += deltaTime * velocity.z * 10;

        // Signed speed: negative when moving against the heading.
        speed = velocity.length() * Trigonometry.sign(localVel.x);

        matrix[3] = position.x;
        matrix[11] = position.z;

        // With steerInput and yawRate both 0 the sine is 0, the radius becomes infinite and
        // steerDelta is 0, so the car does not turn.
        turnRadius = (float)(params[12] / Math.sin(steerInput + yawRate));
        yawRate *= 0.9f;

        if ((yawRate > -0.01f) && (yawRate < 0.01f))
        {
            yawRate = 0;
        }

        // Turn angle for this update: distance covered divided by turn radius.
        steerDelta = (deltaTime * speed) / turnRadius;

        // Non-zero values smaller than 1e-9 in size are raised to ±1e-9.
        if ((steerDelta > -0.000000001f) && (steerDelta < 0.0f))
        {
            steerDelta = -0.000000001f;
        }
        else if ((steerDelta < 0.000000001f) && (steerDelta > 0.0f))
        {
           steerDelta = 0.000000001f;
        }

        // Shift the translation to a pivot, rotate, refresh the axes, then shift back with the
        // rotated axes, so the car turns about the pivot rather than its origin.
        if (Math.abs(steerDelta) > 0)
        {
            if (steerDelta > 0)
            {
                translateBody(matrix, 10.0f, -22.5f);
            }
            else
            {
                translateBody(matrix, -10.0f, -22.5f);
            }

            rotateY(matrix, steerDelta);
            extractAxes();

            if (steerDelta > 0)
            {
                translateBody(matrix, -10.0f, 22.5f);
            }
            else
            {
                translateBody(matrix, 10.0f, 22.5f);
            }
        }

        // Commit the pose to transform and reread position from it.
        setTransformMatrix(matrix);
        syncPosition();

        sideOffset = Intersections.segmentDistanceSquared(pointA,pointC,position);

        // Clamped after the move, so reverse speed feeds at most −5 into wheelTurns, rpm and
        // torque.
        if (speed < -5)
        {
            speed = -5;
        }

        wheelTurns = speed / params[13];

        wheelTurns = speed / params[13];
        // Example: speed 10 gives wheelTurns 20; in gear 1 with preset 0, 20 × 3.5 × 60 × 3.6 / 2π
        // ≈ 2406.
        rpm = (int)((wheelTurns * params[3 + gear] * 60 * params[10]) / 6.2831855f);

        if (rpm < -4000)
        {
            rpm = -4000;
        }

        // Gear is chosen after rpm, so rpm uses the previous gear while driveForce uses the new
        // one.
        updateGear();

        // driveForce is stored for the start of the next applyPhysics.
        torque = engineTorque(rpm);
        driveTorque = torque * throttle * params[0];
        driveForce = (driveTorque * params[3 + gear]) * params[10];
    }

    /**
     * Adds y × forward.x + x × forward.z to the x translation and y × rightAxis.x + x ×
     * rightAxis.z to the z translation.
     */
    private void translateBody(float[] matrix, float x, float y)
    {
        matrix[3] += (y * forward.x) + (x * forward.z);
        matrix[11] += (y * rightAxis.x) + (x * rightAxis.z);
    }

    private static void setIdentity(float[] dest)
    {
        dest[0] = 1;
        dest[1] = 0;
        dest[2] = 0;
        dest[3] = 0;

        dest[4] = 0;
        dest[5] = 1;
        dest[6] = 0;
        dest[7] = 0;

        dest[8] = 0;
        dest[9] = 0;
        dest[10] = 1;
        dest[11] = 0;

        dest[12] = 0;
        dest[13] = 0;
        dest[14] = 0;
        dest[15] = 1;
    }

    /**
     * Moves the car to a point ahead of the current section's start edge if no other car is near;
     * throttle and velocity are cleared even when placement is skipped.
     */
    private void respawn()
    {
        // Midpoint of the section edge, moved along the surface tangent
        respawnPos.setDifference(pointB, pointA);
        // Example: A = (0,0,0), B = (20,0,0) and tangent (0,0,1) give (10,0,10).
        respawnPos.scale(0.5f);
        respawnPos.x += surfaceTangent.x * 10;
        respawnPos.y += surfaceTangent.y * 10;
        respawnPos.z += surfaceTangent.z * 10;
        respawnPos.add(pointA);

        throttle = 0;
        setVelocity(0,0,0);
        respawnCircle.setCenter(respawnPos.x, respawnPos.z);

        // Place the car there when the spot is clear of every other car
        if ((!collidable) || (index == 7))
        {
            for (int i = Graph.nodeCount - 1; i >= 0; i--)
            {
                if (i != index)
                {
                    Car car = Globals.graph.getNode(i);

                    // Any overlap with another car's bodyCircle leaves the car where it is and
                    // respawned unchanged.
                    if (Intersections.circlesOverlap(respawnCircle, car.bodyCircle))
                    {
                        return;
                    }
                }
            }
            setPosition(respawnPos.x, respawnPos.y, respawnPos.z);
            // Orientation is reset to the section basis without the heading turn.
            writeAxes(surfaceUp, surfaceNormal, surfaceTangent, matrix);

            respawned = true;
        }
    }

    /**
     * Linear falloff: torque = 0.1 × (21000 − RPM) below the speed limit, so 2406 rpm gives about
     * 1859; at or above the limit it is 0, which caps top speed.
     */
    private float engineTorque(int RPM)
    {
        float engineTorque;
        // Torque available at the given RPM

        //simple mapping of RPM into torque
        float kph = speed * 2.2f;

        if (speed < -5)
        {
            engineTorque = 0;
        }
        else
        {
            // params[17] is compared to speed × 2.2; preset 0 cuts torque from a speed of about
            // 66.4.
            if (kph < params[17])
            {
                engineTorque = (100 * (1000 - (RPM - 20000)) * 0.001f);
            }
            else
            {
                engineTorque = 0;
            }
        }

        return engineTorque;
    }

    /**
     * Picks gears 1 to 6 from bands at 20, 50, 60, 80, 95 and 100 percent of params[17]; for 146
     * the edges are 29.2, 73, 87.6, 116.8, 138.7 and 146. Values on an edge, at or past the top,
     * or zero keep the current gear.
     */
    private void updateGear()
    {
        float kph = speed * 2.2f;
        float kphCalc = params[17] / 100;

        if ((speed > 0) && (kph < (kphCalc * 20)))
        {
            gear = 1;
        }
        else if ((kph > (kphCalc * 20)) && (kph < (kphCalc * 50)))
        {
            gear = 2;
        }
        else if ((kph > (kphCalc * 50)) && (kph < (kphCalc * 60)))
        {
            gear = 3;
        }
        else if ((kph > (kphCalc * 60)) && (kph < (kphCalc * 80)))
        {
            gear = 4;
        }
        else if ((kph > (kphCalc * 80)) && (kph < (kphCalc * 95)))
        {
            gear = 5;
        }
        else if ((kph > (kphCalc * 95)) && (kph < (kphCalc * 100)))
        {
            gear = 6;
        }
        else
        {
            // Reverse gear only when moving backward.
            if (speed < 0)
            {
                gear = -1;
            }
        }
    }

    /**
     * Copies the translation into position.
     */
    private void syncPosition()
    {
        position.x = matrix[3];
        position.y = matrix[7];
        position.z = matrix[11];
    }

    /**
     * Reads rightAxis from the first column and forward from the third.
     */
    private void extractAxes()
    {
        rightAxis.x = matrix[0];
        rightAxis.y = matrix[4];
        rightAxis.z = matrix[8];

        forward.x = matrix[2];
        forward.y = matrix[6];
        forward.z = matrix[10];
    }

    private void applyMatrix(float[] matrix)
    {
        // Sync the collision box and the axle circles with the matrix
        loadMatrix(matrix);

        // The circles take only (x, z) from the translation.
        bodyCircle.setCenter(matrix[3], matrix[11]);
        rangeCircle.setCenter(matrix[3], matrix[11]);
        respawnCircle.setCenter(matrix[3], matrix[11]);
    }

    /**
     * Stores nx, ny and nz as the first, second and third columns; the translation is untouched.
     */
    private static void writeAxes(Vector3 nx, Vector3 ny, Vector3 nz, float[] matrix)
    {
        matrix[0] = nx.x;
        matrix[4] = nx.y;
        matrix[8] = nx.z;

        matrix[1] = ny.x;
        matrix[5] = ny.y;
        matrix[9] = ny.z;

        matrix[2] = nz.x;
        matrix[6] = nz.y;
        matrix[10] = nz.z;
    }

    private void setBodyHalfExtents(float x, float y, float z)
    {
        bodyMatrix.halfExtents.x = x;
        bodyMatrix.halfExtents.y = y;
        bodyMatrix.halfExtents.z = z;
    }

    private void setBodyCenter(float x, float y, float z)
    {
        bodyMatrix.center.x = x;
        bodyMatrix.center.y = y;
        bodyMatrix.center.z = z;
    }

    /**
     * Copies the three columns as box axes and the translation as the box centre.
     */
    private void loadMatrix(float[] matrix)
    {
        bodyMatrix.axisX.x = matrix[0];
        bodyMatrix.axisX.y = matrix[4];
        bodyMatrix.axisX.z = matrix[8];
        bodyMatrix.axisY.x = matrix[1];
        bodyMatrix.axisY.y = matrix[5];
        bodyMatrix.axisY.z = matrix[9];
        bodyMatrix.axisZ.x = matrix[2];
        bodyMatrix.axisZ.y = matrix[6];
        bodyMatrix.axisZ.z = matrix[10];

        bodyMatrix.center.x = matrix[3];
        bodyMatrix.center.y = matrix[7];
        bodyMatrix.center.z = matrix[11];
    }

    /**
     * Keeps the matrix translation and position equal; transform is not updated.
     */
    private void setPosition(float x, float y, float z)
    {
        matrix[3] = x;
        matrix[7] = y;
        matrix[11] = z;

        position.x = x;
        position.y = y;
        position.z = z;
    }

    /**
     * Rotates the first and third columns about Y, leaving the second column and translation as
     * they are; the result goes to this.matrix whatever array is passed, so callers pass
     * this.matrix.
     */
    private void rotateY(float[] matrix, float radians)
    {
        float sin = (float) Math.sin(radians);
        float cos = (float) Math.cos(radians);

        tempMatrix[0] = (matrix[0] * cos) + (matrix[2] * (-sin));
        tempMatrix[1] = matrix[1];
        tempMatrix[2] = (matrix[0] * sin) + (matrix[2] * cos);
        tempMatrix[3] = matrix[3];

        tempMatrix[4] = (matrix[4] * cos) + (matrix[6] * (-sin));
        tempMatrix[5] = matrix[5];
        tempMatrix[6] = (matrix[4] * sin) + (matrix[6] * cos);
        tempMatrix[7] = matrix[7];

        tempMatrix[8] = (matrix[8] * cos) + (matrix[10] * (-sin));
        tempMatrix[9] = matrix[9];
        tempMatrix[10] = (matrix[8] * sin) + (matrix[10] * cos);
        tempMatrix[11] = matrix[11];

        for (int i = 0; i < tempMatrix.length; ++i)
        {
            this.matrix[i] = tempMatrix[i];
        }
    }

    /**
     * Resets the pose to an identity orientation at (x, y, z) turned by rotation degrees about Y,
     * commits it to transform and moves the box and circles there.
     */
    public final void place(float x, float y, float z, float rotation)
    {
        setTransform(node.transform);
        transform.setIdentity();
        transform.get(matrix);
        setPosition(x, y, z);

        rotateY(matrix, (float)Math.toRadians(rotation));

        setTransformMatrix(matrix);
        syncPosition();

        // rangeCircle is not moved here; it follows the matrix on the next applyMatrix.
        bodyCircle.setCenter(position.x, position.z);
        respawnCircle.setCenter(position.x, position.z);
        setBodyCenter(position.x, position.y, position.z);

        loadMatrix(matrix);
    }

    /**
     * id must index presets, 0 to 11; the box half extents become params[19] across, 0 up and
     * params[18] along, which is 10, 0 and 24 for preset 0.
     */
    public final void loadPreset(int id)
    {
        setupIndex = id;

        System.arraycopy(presets[setupIndex], 0, params, 0, params.length);

        // Half extents of the collision box
        setBodyHalfExtents(params[19], 0, params[18]);
    }

    private void setVelocity(float x, float y, float z)
    {
        velocity.set(x, y, z);
    }

    private void setTransform(Transform transform)
    {
        this.transform.set(transform);
    }

    private void setTransformMatrix(float[] matrix)
    {
        transform.set(matrix);
    }

    public final void readTransform(float[] dest)
    {
        transform.get(dest);
    }

    /**
     * Speed clamped at 0 from below.
     */
    public final float forwardSpeed()
    {
        if (speed < 0)
        {
            return 0;
        }
        else
        {
            return speed;
        }
    }

    /**
     * Walks back one section at a time until the position projects onto A-B-C or C-B-D; the
     * segment is not wrapped, so a section must be found at or before the starting one.
     */
    private void advanceToStart()
    {
        boolean onSection = false;

        while (!onSection)
        {
            pointA = Globals.track.outlinePoints[segment];
            pointB = Globals.track.outlinePoints[segment + 1];
            pointC = Globals.track.outlinePoints[segment + 2];
            pointD = Globals.track.outlinePoints[segment + 3];

            if (!(onSection = Intersections.projectOntoTriangle(position, pointA, pointB, pointC, surfacePoint)))
            {
                onSection = Intersections.projectOntoTriangle(position, pointC, pointB, pointD, surfacePoint);
            }

            if (!onSection)
            {
                segment = segment - 2;
            }
        }
    }
}
