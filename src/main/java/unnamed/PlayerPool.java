/*
 * init allocates ten item slots and sets state 2, returning -1 if that throws; destroy nulls every
 * slot and the array, then resets state to 0.
 */
package unnamed;

public final class PlayerPool extends ManagerBase {
   private PoolItem[] items;

   public final int init() {
      try {
         this.items = new PoolItem[10];
      } catch (Exception e) {
         return -1;
      }

      super.state = 2;
      return 0;
   }

   public final int destroy() {
      for(int i = 0; i < 10; ++i) {
         this.items[i] = null;
      }

      this.items = null;
      super.state = 0;
      return 0;
   }
}
