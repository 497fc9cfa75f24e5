package unnamed;

/**
 * Work run by SceneCache for a step entry, with the key of the resource loaded just before it.
 */
public abstract class LoadStep {

	public abstract void run(long key) throws Exception;
}
