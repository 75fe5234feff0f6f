/*
 * Stores one value per edge in a fixed column of each cell's data array, the column being the
 * index handed out by the owning GraphIndex. Each setter writes data[index]; when the array is too
 * short, it asks owner.resizeData to widen the cell to owner.capacity and then retries. Getters do
 * not widen: a short array simply reads as null, false or 0. Small ints are boxed through caches
 * that are built once and shared with NodeArrayMap.
 */
package y.base;

final class EdgeArrayMap implements EdgeMap {

  int index;
  String name;
  boolean disposed = false;
  GraphIndex owner;

  /**
   * posIntCache[i] holds i and negIntCache[i] holds -i, for i from 0 to 126.
   */
  static final Integer[] posIntCache;
  static final Integer[] negIntCache;


  EdgeArrayMap(int index, String name, GraphIndex owner) {
	super();
    this.index = index;
    this.name  = name;
    this.owner = owner;
  }

  static {
    posIntCache = new Integer[127];
    for(int i=posIntCache.length-1;i>=0;i--) {
      posIntCache[i] = new Integer(i);
    }
    negIntCache = new Integer[127];
    for(int i=negIntCache.length-1;i>=0;i--) {
      negIntCache[i] = new Integer(-i);
    }
  }

  // Map implementation
  public void set(Object key, Object val) {
    try {
      // GraphIndex sets each index below capacity, so after widening to owner.capacity the
      // recursive call finds room.
      if(((ListCell2)key).data.length > index) {
        ((ListCell2)key).data[index] = val;
        if(!YList.verbose) return;
      }
      owner.resizeData((ListCell2)key, ((ListCell2)key).data.length, owner.capacity);
      set(key, val);
    }
    catch(IndexOutOfBoundsException e) {
      owner.resizeData((ListCell2)key, ((ListCell2)key).data.length, owner.capacity);
      set(key, val);
    }
  }
  public Object get(Object key) {
    try {
      // A cell created before this column existed reads as unset instead of being widened.
      if(((ListCell2)key).data.length <= index) {
        return null;
      }
      return ((ListCell2)key).data[index];
    }
    catch(IndexOutOfBoundsException e) {
      owner.resizeData((ListCell2)key, ((ListCell2)key).data.length, owner.capacity);
    }
    return null;
  }

  public void setBool(Object key, boolean value) {
    try {
      // Booleans are stored as the shared Boolean.TRUE and Boolean.FALSE constants.
      if(((ListCell2)key).data.length > index) {
        ((ListCell2)key).data[index] = value ? Boolean.TRUE : Boolean.FALSE;
        if(!YList.verbose) return;
      }
      owner.resizeData((ListCell2)key, ((ListCell2)key).data.length, owner.capacity);
      setBool(key, value);
    }
    catch(IndexOutOfBoundsException e) {
      owner.resizeData((ListCell2)key, ((ListCell2)key).data.length, owner.capacity);
      setBool(key, value);
    }
  }
  public boolean getBool(Object key) {
    try {
      if(((ListCell2)key).data.length <= index) {
        return false;
      }
      Object o = ((ListCell2)key).data[index];
      // A slot that was never written, or that was cleared by GraphIndex.clearSlot, reads as
      // false.
      if(o == null) return false;
      return ((Boolean)o).booleanValue();
    }
    catch(IndexOutOfBoundsException e) {
      owner.resizeData((ListCell2)key, ((ListCell2)key).data.length, owner.capacity);
      return getBool(key);
    }
  }

  /**
   * Example: 5 stores posIntCache[5]. -5 passes the bound -127 and stores negIntCache[5]. 200 and
   * -127 fall outside both caches and get a new Integer.
   */
  public void setInt(Object key, int value) {
    boolean b = YList.verbose;
    try {
      if(((ListCell2)key).data.length > index) {
        if(value>=0) {
          if(value<posIntCache.length) {
            ((ListCell2)key).data[index] = posIntCache[value];
            if(!b) return;
          }
          ((ListCell2)key).data[index] = new Integer(value);
          if(!b) return;
        }
        if(value > -negIntCache.length) {
          ((ListCell2)key).data[index] = negIntCache[-value];
          if(!b) return;
        }
        ((ListCell2)key).data[index] = new Integer(value);
        if(!b) return;
      }
      owner.resizeData((ListCell2)key, ((ListCell2)key).data.length, owner.capacity);
      setInt(key, value);
    }
    catch(IndexOutOfBoundsException e) {
      owner.resizeData((ListCell2)key, ((ListCell2)key).data.length, owner.capacity);
      setInt(key, value);
    }
  }
  public int getInt(Object key) {
    try {
      if(((ListCell2)key).data.length <= index) {
        return 0;
      }
      Object o = ((ListCell2)key).data[index];
      if(o == null) {
        return 0;
      }
      // Accepts any Number, so a value written by setDouble comes back truncated; for example, 2.9
      // reads as 2. A Boolean in the slot throws ClassCastException.
      return ((Number)o).intValue();
    }
    catch(IndexOutOfBoundsException e) {
      owner.resizeData((ListCell2)key, ((ListCell2)key).data.length, owner.capacity);
      return getInt(key);
    }
  }
  public void setDouble(Object key, double value) {
    try {
      if(((ListCell2)key).data.length > index) {
        ((ListCell2)key).data[index] = new Double(value);
        if(!YList.verbose) return;
      }
      owner.resizeData((ListCell2)key, ((ListCell2)key).data.length, owner.capacity);
      setDouble(key, value);
    }
    catch(IndexOutOfBoundsException e) {
      owner.resizeData((ListCell2)key, ((ListCell2)key).data.length, owner.capacity);
      setDouble(key, value);
    }
  }
  public double getDouble(Object key) {
    try {
      if(((ListCell2)key).data.length <= index) {
        return 0;
      }
      Object o = ((ListCell2)key).data[index];
      // An empty slot reads as 0.0, the same as a cell too short to hold the column.
      if (o == null) return 0.0;
      return ((Number)o).doubleValue();
    }
    catch(IndexOutOfBoundsException e) {
      owner.resizeData((ListCell2)key, ((ListCell2)key).data.length, owner.capacity);
      return getDouble(key);
    }
  }

  public String toString() {
    return getClass()+" : "+name+" : "+index;
  }
  // disposal support
  public boolean isDisposed() {
    return disposed;
  }
  /**
   * Only sets the flag, and none of the accessors check it. GraphIndex.disposeEdgeMap calls this,
   * clears the column and returns the index to the pool.
   */
  public void dispose() {
    disposed = true;
  }
}
