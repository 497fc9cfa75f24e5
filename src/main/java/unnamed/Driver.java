/*
 * Turns the key state in Engine.keys into throttle, brake and steering values on a bound Car each
 * frame, and tracks the car's progress around the first track curve. bind must run before update,
 * since reset and update write straight into the car. update first returns early for game state 0
 * and for progress count 1600. Otherwise it advances waypoints, reads the keys, then applies
 * steering, braking and throttle in that order.
 */
package unnamed;

public final class Driver extends Entity {

    public static float brakeHold = 10000;
    public static float turnRate = 0.4f;

    /**
     * Index into Globals.track.curves[0] of the waypoint being approached; it wraps to 0 after the
     * last one.
     */
    public int waypointIndex;
    public Vector3 toWaypoint;

    /**
     * halfway turns true on reaching the middle waypoint and is cleared only by reset.
     */
    public boolean accelerating, braking, halfway;

    public Car car;

    public final void bind( Car car )
    {
        this.car = car;
        reset();
        toWaypoint = new Vector3();
    }

    public final void reset()
    {
        accelerating = false;
        braking = false;
        car.throttle = 0;
        car.brakeValue = 0;
        car.steerInput = 0;
        waypointIndex = 0;
        halfway = false;
    }

    public final void release()
    {
        
    }

    // moves on to the next waypoint once the car is close enough to the current one
    private void advanceWaypoint()
    {
        Vector3 wayPos = Globals.track.curves[0][ waypointIndex ];
        Vector3.differenceTo( toWaypoint, wayPos, car.position );

        // Squared distance; 350 * 350 means within 350 units.
        if( toWaypoint.lengthSquared() < 350 * 350 )
        {
            waypointIndex++;
            // With 20 waypoints the index wraps from 19 to 0, and reaching index 10 sets halfway.
            if( waypointIndex == Globals.track.curves[0].length )
                waypointIndex = 0;
            else if( waypointIndex == Globals.track.curves[0].length / 2 )
                halfway = true;
        }
    }

    public final void update()
    {
        if( Globals.gameState == 0 )
            return;

        if( Globals.session.progressCounter == 1600 )
        {
            // At 1600 brake grows by brakeHold every frame while moving, and driving input
            // is ignored.
            car.brakeValue = car.forwardSpeed() > 0 ? ( car.brakeValue = car.brakeValue + brakeHold ) : 0;
            car.throttle = 0.1f;
            car.steerInput = 0;
            return;
        }

        advanceWaypoint();
        int input = Engine.keys;
        
        // Bit 0x20 is removed from the shared Engine.keys; the 0xffdf mask also drops any bits
        // above 15.
        if( ( input & 0x20 ) == 32 )
        {
            Engine.keys &= 0xffdf;
        }

        // When settings[3] is 1 the car accelerates without bit 1 held; bit 2 still cancels this
        // just below.
        if( Globals.settings[ 3 ] == 1 || ( input & 1 ) == 1 )
        {
            accelerating = true;
            braking = false;
        }
        else
            accelerating = false;

        braking = ( input & 2 ) == 2;
        
        if( braking )
            accelerating = false;

        // Bit 4 steers positive and bit 8 negative, and bit 4 wins if both are held. Switching
        // direction first zeroes the opposite input. With neither held, the input halves each
        // frame regardless of frameTime.
        if( ( input & 4 ) == 4 )
        {
            if( car.steerInput < 0 )
                car.steerInput = 0;

            // The step shrinks with speed: forwardSpeed 30 at frameTime 1 gives 0.4 / 3 ≈ 0.133,
            // and below speed 10 the full 0.4 applies. The 0.5 check runs before the add, so the
            // value can end slightly above 0.5.
            if( car.steerInput < 0.5f )
                car.steerInput += ( turnRate * Globals.frameTime ) / Math.max( car.forwardSpeed() / 10, 1 );
        }
        else if( ( input & 8 ) == 8 )
        {
            if( car.steerInput > 0 )
                car.steerInput = 0;

            if( car.steerInput > -0.5f )
                car.steerInput -= ( turnRate * Globals.frameTime ) / Math.max( car.forwardSpeed() / 10, 1 );
        }
        else
            car.steerInput *= 0.5f;

        if( braking == true )
        {
            car.brakeValue = brakeHold;
            if( car.throttle > 0 )
                car.throttle = 0;
            else {
                // Only a car at exactly zero forward speed releases the brake and lets throttle go
                // negative, down to about -0.5.
                if( car.forwardSpeed() == 0 )
                {
                    car.brakeValue = 0;
                    if( car.throttle > -0.5f )
                        car.throttle -= 0.2f * Globals.frameTime;
                }
            }
        }
        else
        {
            if( car.brakeValue > 0 )
                car.brakeValue = 0;
        }

        // Decay only touches positive throttle, so a negative value set while braking at
        // standstill persists until acceleration ramps it back up.
        if( accelerating == false )
        {
            if( car.throttle > 0 )
            {
                car.throttle -= 0.2f * Globals.frameTime;
                if( car.throttle < 0 )
                    car.throttle = 0;
            }
        }
        else
        {
            car.throttle += 0.2f * Globals.frameTime;
            if( car.throttle > 1 )
                car.throttle = 1;

            car.brakeValue = 0;
        }
    }
}
