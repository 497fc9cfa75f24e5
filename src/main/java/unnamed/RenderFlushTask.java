package unnamed;

/**
 * Load step that ignores the key and has the game's renderer load the track.
 */
public final class RenderFlushTask extends LoadStep {

	@Override
	public final void run(long key) throws Exception {
		Globals.renderer.loadTrack();
	}

}
