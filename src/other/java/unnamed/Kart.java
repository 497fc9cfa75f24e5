/*
 * Per-frame player control of a KartPhysics. update reads the bits of Input.pressed and sets the
 * wrapped kart's throttle, gripLimit and steerAngle. advanceTrack moves trackIndex along the first
 * row of waypoints as the kart passes each one.
 */
package unnamed;

public final class Kart extends Updatable {

	public KartPhysics kart;

	public Vector3 offset;
	public static float maxGrip=10000;
	public static float steerRate=0.4f;
	public boolean accelerating;
	public boolean drifting;
	public int trackIndex;
	public boolean halfway;



	/**
	 * kart is stored before reset because reset writes into it.
	 */
	public final void init(KartPhysics kart){
		this.kart=kart;
		reset();
		offset = new Vector3();
	}

	public final void reset(){
		accelerating=false;
		drifting=false;
		kart.throttle=0;
		kart.gripLimit=0;
		kart.steerAngle=0;
		trackIndex=0;
		halfway=false;
	}

	@Override
	public final void dispose() {
	}

	private void advanceTrack(){
		// Advances once the kart is within 350 units, compared squared. The index wraps to 0 at
		// the end, and halfway is set on reaching length/2 (index 5 of 10) and is cleared only by
		// reset.
		Vector3.subtractInto(offset,GameData.track.waypoints[0][trackIndex],kart.position);
		float distSq=offset.lengthSquared();
		if(distSq<350*350){
		trackIndex+=1;
		if(trackIndex==GameData.track.waypoints[0].length){
			trackIndex=0;
		} else if(trackIndex==GameData.track.waypoints[0].length/2){
			halfway=true;
		}
		}
	}

	
	@Override
	public final void update() {
		if(GameData.countdown==0){
			return;
		}
		// While phase.state is 1600, input is ignored: throttle is held at 0.1, steering is
		// centred, and gripLimit grows by maxGrip each update while the kart moves.
		if(GameData.phase.state==1600){
			kart.gripLimit=kart.speed()>0?kart.gripLimit+maxGrip:0;
			kart.throttle=0.1f;
			kart.steerAngle=0;
			return;
		}
		advanceTrack();

		//input logic
		int pressed=Input.pressed;
		// Clears bit 0x20 in the shared Input.pressed; the local copy keeps it.
		if((pressed&0x20)==32){
			Input.pressed&=0xffdf;
		}
		if(GameData.buttons[2]==1||(pressed&1)==1){
			accelerating=true;
			drifting=false;
		} else {
			accelerating=false;
		}

		// Drifting wins over accelerating when both inputs are held.
		if((pressed&2)==2){
			accelerating=false;
			drifting=true;
		} else {
			drifting=false;
		}
		if((pressed&4)==4){
			if(kart.steerAngle<0){
				kart.steerAngle=0;
			}
			// Steering slows above speed 10; at speed 40 each step is a quarter. The cap is
			// checked before adding, so the angle can pass 0.5 by one step.
			if(kart.steerAngle<0.5f)
			kart.steerAngle+=steerRate*GameData.frameTime/Math.max(kart.speed()/10.0f,1.0f);
		} else if((pressed&8)==8){
			if(kart.steerAngle>0){
				kart.steerAngle=0;
			}
			if(kart.steerAngle>-0.5f)
			kart.steerAngle-=steerRate*GameData.frameTime/Math.max(kart.speed()/10.0f,1.0f);
		} else {
			kart.steerAngle*=0.5f;
		}

		// When stopped with no forward throttle, drifting reverses instead, lowering throttle
		// toward -0.5.
		if(drifting){
			kart.gripLimit=maxGrip;
			if(kart.throttle>0){
				kart.throttle=0;
			} else if(kart.speed()==0){
				//stop drift when stationary
				kart.gripLimit=0;
				if(kart.throttle>-0.5f)
				kart.throttle-=0.2f*GameData.frameTime;
			}
		}else{
			if(kart.gripLimit>0)
			kart.gripLimit=0;
		}
		
		if(accelerating){
			kart.throttle+=0.2f*GameData.frameTime;
			if(kart.throttle>1.0f){
				kart.throttle=1.0f;
			}
			kart.gripLimit=0;
		} else {
			// Only positive throttle decays; a reverse throttle is left as it is.
			if(kart.throttle>0){
				kart.throttle-=0.2f*GameData.frameTime;
				if(kart.throttle<0){
					kart.throttle=0;
				}
			}
		}
	}
}
