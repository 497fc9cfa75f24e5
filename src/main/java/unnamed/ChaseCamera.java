/*
 * Places a camera relative to a Car's transform or a bare Transform, and passes the resulting
 * points to a CameraRig each frame. init allocates the working vectors and must come first.
 * attachCar or attachTransform then picks the source and applies the offsets for the current view
 * mode. After that, update or updateWithOffsets reads the source matrix, derives the eye, target
 * and camera points, and calls rig.lookAt. Outside mode 2, it also refreshes the heading that
 * getAngle reports.
 */
package unnamed;

import javax.microedition.m3g.Transform;

public final class ChaseCamera extends Entity {

    public float heading;

    private Transform transform;

    private float[] matrix;

    public Vector3 cameraPos;

    public Vector3 target;

    public Vector3 eyePosition;

    private Vector3 forward;

    private Vector3 up;

    private Vector3 followOffset;

    private Vector3 lookOffset;

    private CameraRig rig;

    private Car car;

    /**
     * Selects the offset preset in applyMode: 0 vehicle, 1 top, 2 transform; init sets it to 0.
     */
    private int viewMode;

    /**
     * 0 when following a car, which enables speed-based blending and offsets from car params; 1
     * for a bare transform.
     */
    private int sourceType;

    private float angle;

    public ChaseCamera()
    {
        new Vector3();
    }

    public final void init( CameraRig rig )
    {
        // init replaces transform with a new identity Transform, so calling it after attachCar or
        // attachTransform drops the attachment.
        transform = new Transform();
        cameraPos = new Vector3();
        followOffset = new Vector3( 0, 0, 0 );
        lookOffset = new Vector3( 0, 0, 0 );
        target = new Vector3();
        eyePosition = new Vector3();
        new Vector3();
        forward = new Vector3();
        up = new Vector3( 0, 1, 0 );
        matrix = new float[ 16 ];

        this.rig = rig;
        viewMode = 0;
        heading = 0;
    }

    public final void release()
    {
        matrix = null;
        up = null;
        forward = null;
        eyePosition = null;
        target = null;
        lookOffset = null;
        followOffset = null;
        cameraPos = null;
        transform = null;
    }

    public final void update()
    {
        // Transform.get fills the array row by row, so indices 3, 7 and 11 hold the translation
        // and 2, 6 and 10 the third column, whose negation becomes forward below.
        transform.get( matrix );

        eyePosition.x = matrix[ 3 ] + lookOffset.x * matrix[ 2 ];
        eyePosition.y = matrix[ 7 ] + lookOffset.y;
        eyePosition.z = matrix[ 11 ] + lookOffset.z * matrix [ 10 ];

        // target uses the forward vector of the previous update
        target.x = matrix[ 3 ] + ( followOffset.x * forward.x );
        target.y = matrix[ 7 ] + followOffset.y;
        target.z = matrix[ 11 ] + ( followOffset.z * forward.z );

        forward.x = -matrix[ 2 ];
        forward.y = -matrix[ 6 ];
        forward.z = -matrix[ 10 ];

        cameraPos.x = matrix[ 3 ] + ( followOffset.x * forward.x );
        cameraPos.y = matrix[ 7 ] + followOffset.y;
        cameraPos.z = matrix[ 11 ] + ( followOffset.z * forward.z );


        if( sourceType == 0 )
        {
            if( viewMode == 0 )
            {
                // The blend factor grows with speed and frame time: forwardSpeed 10 at frameTime 1
                // gives 0.01 + 10 * 0.05 = 0.51. A car source in modes 1 or 2 keeps the unblended
                // cameraPos.
                float f = 0.01f + ( car.forwardSpeed() * ( Globals.frameTime * 0.05f ) );
                cameraPos.x = Trigonometry.lerp( f, target.x, cameraPos.x );
                cameraPos.z = Trigonometry.lerp( 0.01f + ( car.forwardSpeed() * ( Globals.frameTime * 0.05f ) ), target.z, cameraPos.z );
            }
        }
        else
        {
            // A bare transform always blends with a fixed factor of 0.9, whatever the view mode.
            cameraPos.x = Trigonometry.lerp( 0.9f, target.x, cameraPos.x );
            cameraPos.z = Trigonometry.lerp( 0.9f, target.z, cameraPos.z );
        }

        rig.lookAt( cameraPos, eyePosition, up, forward );

        // Mode 2 leaves heading and angle at their last values.
        if( viewMode == 2 )
            return;


        heading = Trigonometry.atan2( forward.x, forward.z );
        // Negative angles are wrapped by adding 6.28, and scaling by 40.76 maps 0..6.28 onto about
        // 0..256 before truncation. For example, -1.57 becomes 4.71, then 4.71 * 40.76 = 191.98 is
        // stored as 191, and angle becomes -191.
        if( heading < 0 )
            heading = 3.14f + ( 3.14f + heading );
        heading = ( int ) ( heading * 40.76f );
        angle = -heading;
    }

    /**
     * Same as update, but forward comes from axisX, axisY and axisZ rather than the matrix, and
     * cameraPos is not blended.
     */
    public final void updateWithOffsets(float axisX, float axisY, float axisZ)
    {
        transform.get( matrix );

        eyePosition.x = matrix[ 3 ] + lookOffset.x * axisX;
        eyePosition.y = matrix[ 7 ] + lookOffset.y;
        eyePosition.z = matrix[ 11 ] + lookOffset.z * axisZ;

        forward.x = -axisX;
        forward.y = -axisY;
        forward.z = -axisZ;

        cameraPos.x = matrix[ 3 ] + ( followOffset.x * forward.x );
        cameraPos.y = matrix[ 7 ] + followOffset.y;
        cameraPos.z = matrix[ 11 ] + ( followOffset.z * forward.z );


        rig.lookAt( cameraPos, eyePosition, up, forward );

        if( viewMode == 2 )
            return;

        heading = Trigonometry.atan2( forward.x, forward.z );
        if( heading < 0 )
            heading = 3.14f + ( 3.14f + heading );
        heading = ( int ) ( heading * 40.76f );
        angle = -heading;
    }

    public final void attachCar( Car car )
    {
        this.car = car;
        // The camera holds the same Transform reference as the car, so later updates read the
        // car's current matrix.
        transform = this.car.transform;
        sourceType = 0;
        applyMode();
    }

    public final void attachTransform( Transform transform )
    {
        this.transform = transform;
        sourceType = 1;
        applyMode();
    }

    public final int getAngle()
    {
        return ( int ) this.angle;
    }

    public final void setLookOffset( float x, float y, float z )
    {
        lookOffset.set( x, y, z );
    }

    public final void setFollowOffset( float x, float y, float z )
    {
        followOffset.set( x, y, z );
    }

    private void setupTopView()
    {
        // Puts the camera 700 units straight above the source with no look offset, and switches up
        // to the X axis.
        followOffset.set( 0, 700, 0 );
        lookOffset.set( 0, 0, 0 );
        up.set( 1, 0, 0 );
    }

    private void setupVehicleView()
    {
        float f = 0;
        // For a transform source only up is reset; the follow and look offsets keep their zeros
        // from init or whatever setFollowOffset and setLookOffset stored.
        if( sourceType == 0 )
        {
            // Offsets follow car.params[18] and [20]: params[18] = 10 gives a follow of 50 and a
            // look height of params[20] + 3.08.
            followOffset.set( car.params[ 18 ] + 40, car.params[ 20 ] + 7, car.params[ 18 ] + 40);
            f = ( car.params[ 18 ] + 40 ) / 12.75f;
            lookOffset.set( 0, car.params[ 20 ] + ( 7 - f ), 0 );
        }
        up.set( 0, 1, 0 );
    }


    
    private void setupTransformView()
    {
        if( sourceType == 0 )
        {
            // The follow offset is mirrored: params[18] = 10 and params[20] = 8 give a follow of
            // (-10, 4, -10) and a look offset of (42, 2.5, 42).
            followOffset.set(-car.params[ 18 ], car.params[ 20 ] / 2, -car.params[ 18 ]);
            lookOffset.set( 42, ( car.params[ 20 ] / 2 ) - 1.5f, 42 );
        }
        else
        {
            followOffset.set( -10, 10, -10 );
            lookOffset.set( 42, 10, 42 );
        }
        up.set( 0, 1 , 0 );
    }

    private void applyMode()
    {
        // Runs only on attach, so presets are applied once per attachment; a viewMode outside 0 to
        // 2 leaves all offsets unchanged.
        switch( viewMode )
        {
            case 0:
                setupVehicleView();
                break;
            case 1:
                setupTopView();
                break;
            case 2:
                setupTransformView();
                break;
        }
    }
}
