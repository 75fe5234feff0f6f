package y.layout.router;

/**
 * Defines a virtual bus of edges. The descriptor defines the bus ID and
 * optionally the source and target groups of a virtual bus.
 */
public class BusDescriptor
{
  private static final Object defaultGroupId = "DEFAULT_EDGE_GROUP_ID";

  private Object id;
  private boolean fixed;
  private Object sourceGroupId;
  private Object targetGroupId;
  
  /**
   * Creates a new descriptor for a bus with the specified ID that is not fixed
   * and belongs to the default source and target group.
   * @param id the id of the bus, not null.
   */
  public BusDescriptor(Object id)
  {
      this(id,false,defaultGroupId,defaultGroupId);
  }

  /**
   * Creates a new descriptor for a bus with the specified ID and the given
   * source and target group that is not fixed.
   * @param id the id of the bus, not null.
   * @param srcGroupId the source group id to which this vbus belongs
   * @param tgtGroupId the target group id to which this vbus belongs
   */
  public BusDescriptor(Object id, Object srcGroupId, Object tgtGroupId)
  {
    this(id,false,srcGroupId,tgtGroupId);
  }

  /**
   * Creates a new descriptor for a bus with the specified ID and fixed state
   * that belongs to the default source and target group.
   * @param fixed <code>true</code> if this buses size should not change, <code>false</code> otherwise
   */
  public BusDescriptor(Object id, boolean fixed)
  {
    this(id, fixed, defaultGroupId, defaultGroupId);
  }

   /**
    * Creates a new descriptor for a bus with the specified ID, fixed state
    * and source and target group.
     * @param id the id of the bus, not null.
     * @param fixed <code>true</code> if this buses size should not change, <code>false</code> otherwise
     * @param srcGroupId the source group id to which this vbus belongs
     * @param tgtGroupId the target group id to which this vbus belongs
    */
  public BusDescriptor(Object id, boolean fixed, Object srcGroupId, Object tgtGroupId)
  {
      this.id = id;
      this.fixed = fixed;
      setSourceGroupID(srcGroupId);
      setTargetGroupID(tgtGroupId);
  }

  /**
   * Two descriptors are equal if their IDs, fixed states and group IDs are equal.
   */
  public boolean equals(Object obj){
      if(this == obj){
          return true;
      }
      if(obj == null || getClass() != obj.getClass()){
          return false;
      }
      BusDescriptor bd = (BusDescriptor) obj;
      return this.fixed == bd.fixed && this.id.equals(bd.id) && this.sourceGroupId.equals(bd.sourceGroupId) && this.targetGroupId.equals(bd.targetGroupId);
  }

  public int hashCode(){
      int result = id.hashCode();
      result = 31 * result + (fixed ? 1 : 0);
      result = 31 * result + sourceGroupId.hashCode();
      result = 31 * result + targetGroupId.hashCode();
      return result;
  }
  
  /**
   * Returns the bus ID.
   */
  public Object getID()
  {
    return id;
  }

  /**
   * Changes the ID of this bus descriptor. 
   */
  public void setID(Object id)
  {
    this.id = id;
  }

   /**
   * Returns the id of the source group.
   */
  public Object getSourceGroupID()
  {
    return sourceGroupId;
  }

  /**
   * Sets the source group id; <code>null</code> is replaced by the default group id.
  */
  public void setSourceGroupID(Object sgId){
      if(sgId == null){
         this.sourceGroupId = defaultGroupId;
         if (!OrthogonalEdgeRouter.stateFlag) {
           return;
         }
      }
      this.sourceGroupId = sgId;
  }

   /**
   * Returns the id of the target group.
   */
  public Object getTargetGroupID()
  {
    return targetGroupId;
  }

   /**
   * Sets the target group id; <code>null</code> is replaced by the default group id.
   */
  public void setTargetGroupID(Object tgId){
       if(tgId == null){
         this.targetGroupId = defaultGroupId;
         if (!OrthogonalEdgeRouter.stateFlag) {
           return;
         }
      }
      this.targetGroupId = tgId;
  }

  /**
   * Returns <code>true</code> if this bus is fixed, i.e. the size does not
   * change, <code>false</code> otherwise.
   */
  public boolean isFixed()
  {
    return fixed;
  }

  /**
   * Changes the fixed state of the bus.
   */
  public void setFixed(boolean fixed)
  {
    this.fixed = fixed;
  }

  public String toString(){
      return "[ID="+ id +" groupIDs="+ sourceGroupId+","+ targetGroupId+" fixed="+ fixed+"]";  
  }
}
