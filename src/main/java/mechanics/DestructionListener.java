/*
 * Callback that Entity.destroy calls on each registered listener.
 */
package mechanics;

public interface DestructionListener
{
   public void instanceDestroyed(Entity source);
}
