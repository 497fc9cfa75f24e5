package unnamed;

/**
 * Load step that ignores the key and flushes the game's renderer.
 */
public final class RenderFlushTask extends LoadStep {

	@Override
	public final void run(long key) throws Exception {
		Globals.renderer.flush();
	}

}
