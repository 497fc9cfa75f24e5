/*
 * Base for actions run through a single execute call taking no arguments.
 */
package unnamed;

public abstract class LoadAction
{
    public abstract void execute();
}
