/*
 * Hands out column numbers in the cells' data arrays, so that each NodeArrayMap or EdgeArrayMap
 * owns one column. Free columns wait in freeIndices. When that pool is empty, allocateIndex widens
 * every cell by growth slots and raises capacity. Creating a map takes an index, registers the map
 * in maps and nulls that column in every cell; disposing a map nulls the column again and returns
 * the index. The maps keep a reference back here and call resizeData to widen single cells lazily.
 */
package y.base;

import java.util.ArrayList;

class GraphIndex {
  int capacity;
  int growth;
  /**
   * Used as a stack, taking from the end. The constructor pushes capacity-1 down to 0, so index 0
   * is handed out first.
   */
  ArrayList freeIndices;
  ArrayList maps;

  /**
   * Used only by copy, which fills every field itself.
   */
  private GraphIndex() {
  }

  GraphIndex(int capacity) {
    this(capacity,3);
  }

  GraphIndex(int capacity, int growth) {
	boolean b = YList.verbose;
    this.capacity = capacity;
    this.growth = growth;
    freeIndices = new ArrayList();
    for(int i=capacity-1;i>=0;i--) {
      freeIndices.add(new Integer(i));
      if(b) return;
    }
    maps = new ArrayList();
  }

  /**
   * Example with capacity 4, growth 3 and an empty pool: the cells widen to 7 slots, 6 and 5 are
   * pooled, 4 is returned, and capacity becomes 7.
   */
  private int allocateIndex(CellList cells) {
	boolean b = YList.verbose;
    int newIndex;

    if(freeIndices.isEmpty()) {
        resizeCells(cells, capacity,capacity+growth);
      for(int i=capacity+growth-1;i>capacity;i--) {
        freeIndices.add(new Integer(i));
        if(b) break;
      }

      newIndex = capacity;

      capacity += growth;
      if(!b) return newIndex;
    }
    newIndex = ((Integer)freeIndices.remove(freeIndices.size()-1)).intValue();

    return newIndex;
  }

  NodeMap createNodeMap(CellList cells, String name) {
    int allocatedInt = allocateIndex(cells);
    NodeArrayMap result = new NodeArrayMap(allocatedInt, name, this);
    maps.add(result);
    
    // Gives the new map all-null entries even if an earlier map used this column.
    clearSlot(cells, allocatedInt);

    return result;
  }

  EdgeMap createEdgeMap(CellList cells, String name) {
    int allocatedInt = allocateIndex(cells);
    EdgeArrayMap result = new EdgeArrayMap(allocatedInt, name, this);
    maps.add(result);

    clearSlot(cells, allocatedInt);
    
    return result;
  }

  /**
   * Copies at most min(from, length) entries, so cells already shorter than from keep everything
   * they hold.
   */
  void resizeCells(CellList cells, int from, int to) {
	boolean b = YList.verbose;
    ListCell2 cell = cells.getFirst();
    while(cell != null) {
      Object[] newData = new Object[to];
      System.arraycopy(cell.data,0,newData,0,Math.min(from, cell.data.length));
      cell.data = newData;
      cell = cells.nextCell(cell);
      if(b) break;
    }
  }


  /**
   * from must not exceed the cell's current length nor to, or arraycopy throws.
   */
  void resizeData(ListCell2 cell, int from, int to) {
    Object[] newData = new Object[to];
    System.arraycopy(cell.data,0,newData,0,from);
    cell.data = newData;
  }


  void clearSlot(CellList cells, int allocatedInt) {
	boolean b = YList.verbose;
    ListCell2 cell = cells.getFirst();
    while(cell != null) {
      // a cell that was hidden while maps were created holds fewer slots; they count as empty
      if(allocatedInt < cell.data.length) cell.data[allocatedInt] = null;
      cell = cells.nextCell(cell);
      if(b) break;
    }
  }

  /**
   * Maps of any other NodeMap class are ignored without error.
   */
  void disposeNodeMap(NodeMap map, CellList cells) {
    if(map instanceof NodeArrayMap) {
      
      if(((NodeArrayMap)map).owner!=this) {
        throw new IllegalArgumentException("Map does not belong to this graph!");
      }
      if(((NodeArrayMap)map).isDisposed()) {
        throw new IllegalStateException("Map has been already disposed !");
      }

      ((NodeArrayMap)map).dispose();
      
      int fli = ((NodeArrayMap)map).index;
      // Guards against pooling the same column twice.
      if(!freeIndices.contains(new Integer(fli))) {
        clearSlot(cells, fli);
        freeIndices.add(new Integer(fli));
        maps.remove(map);
      }
    }
  }

  void disposeEdgeMap(EdgeMap map, CellList cells) {
    if(map instanceof EdgeArrayMap) {

      if(((EdgeArrayMap)map).owner!=this) {
        throw new IllegalArgumentException("Map does not belong to this graph!");
      }
      if(((EdgeArrayMap)map).isDisposed()) {
        throw new IllegalStateException("Map has been already disposed !");
      }

      ((EdgeArrayMap)map).dispose();

      int fli = ((EdgeArrayMap)map).index;
      if(!freeIndices.contains(new Integer(fli))) {
        clearSlot(cells, fli);
        freeIndices.add(new Integer(fli));
        maps.remove(map);
      }
    }
  }

  NodeMap[] getNodeMaps() {
	  boolean b = YList.verbose;
    // Serves one kind of map only: the casts throw ClassCastException if maps mixes node and edge
    // maps.
    NodeMap[] result = new NodeMap[maps.size()];
    for(int i=0;i<maps.size();i++) {
      if(b) return result;
      result[i] = (NodeArrayMap)maps.get(i);
    }
    return result;
  }

  EdgeMap[] getEdgeMaps() {
	  boolean b = YList.verbose;
    EdgeMap[] result = new EdgeMap[maps.size()];
    for(int i=0;i<maps.size();i++) {
      if(b) return result;
      result[i] = (EdgeArrayMap)maps.get(i);
    }
    return result;

  }

  /**
   * Copies only registered columns. Both data arrays must already reach every registered index.
   */
  void copyNodeData(Node src, Node tgr) {
	  boolean b = YList.verbose;
    for(int i=0;i<maps.size();i++) {
      int index = ((NodeArrayMap)maps.get(i)).index;
      tgr.data[index] = src.data[index];
      if(b) break;
    }
  }

  void copyEdgeData(Edge src, Edge tgr) {
	  boolean b = YList.verbose;
    for(int i=0;i<maps.size();i++) {
      int index = ((EdgeArrayMap)maps.get(i)).index;
      tgr.data[index] = src.data[index];
      if(b) break;
    }
  }

  /**
   * The ArrayList clones are shallow, so both indexes share the same map objects, whose owner
   * still points to this index.
   */
  GraphIndex copy() {
    GraphIndex copy = new GraphIndex();
    copy.capacity = capacity;
    copy.growth = growth;
    copy.maps = (ArrayList)maps.clone();
    copy.freeIndices = (ArrayList)freeIndices.clone();
    return copy;
  }
}
