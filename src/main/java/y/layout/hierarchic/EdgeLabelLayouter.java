package y.layout.hierarchic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YList;
import y.geom.YPoint;
import y.layout.LabelLayoutData;
import y.layout.LabelLayoutKeys;
import y.layout.LayoutGraph;
import y.layout.NodeLayout;

/**
 * This class performs edge label layout.
 */
class EdgeLabelLayouter
{
  private LayoutGraph graph;
  private NodeMap nodeLabels;
  private boolean enabled;

  //comparators to help ordering the label data
  private static Comparator forwardComparator = new PlacementComparator(false);
  private static Comparator reverseComparator = new PlacementComparator(true);

  private NodeMap groupIds;
  private NodeMap realEdges;
  private DataProvider orientations;
  private boolean active = false;

  public EdgeLabelLayouter(LayoutGraph graph, NodeMap groupIds, NodeMap realEdges, DataProvider orientations)
  {
    this.graph = graph;
    this.groupIds = groupIds;
    this.realEdges = realEdges;
    this.orientations = orientations;
    active = true;
  }

  /**
   * @param enabled if <code>true</code> edge label layout will be performed.
   */
  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }

  /**
   * @return true if edge labels will be considered
   */
  public boolean isEnabled()
  {
    return enabled;
  }

  /**
   * Inserts a row of label nodes after each row (except the last) whose outgoing edges need
   * space for labels, splits these edges at the new nodes and assigns the edge labels to them.
   * @return the modified layers array.
   */
  public NodeList[] prepareLayers(NodeList[] layers)
  {
    if (!isApplicable())
    {
      return layers;
    }

    NodeMap top = HierarchicLayouter.getNodeTypeMap(graph);
    int[] positions = new int[graph.nodeCount()];
    PositionComparator childPositionComparator;
    PositionComparator parentPositionComparator;
    for (int i = 0; i < layers.length; i++)
    {
      int pos = 0;
      for (NodeCursor nc = layers[i].nodes(); nc.ok(); nc.next(), pos++)
      {
        positions[nc.node().index()] = pos;
      }
    }
    parentPositionComparator = new PositionComparator(positions, (byte) 0);
    childPositionComparator = new PositionComparator(positions, (byte) 1);
    graph.sortEdges(childPositionComparator, parentPositionComparator);

    YList result = new YList();

    Object[] layerMappings = new Object[layers.length];
    List rowMapping = new ArrayList(layers.length << 1);
    for (int i = 0; i < layers.length; i++)
    {
      Object rowType = HierarchicLayouter.b(layers[i], top);
      rowMapping.add(rowType);
      layerMappings[i] = rowType;
    }
    for (int i = 0; i < layers.length; i++)
    {
      NodeList row = layers[i];
      Integer lastRowNumber = new Integer(result.size());
      Integer rowNumber = new Integer(result.size() + 1);
      result.add(row);
      DataProvider edgeLabelDp = graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
      // when inactive every row is split, otherwise check for labeled edges that are not blocked
      boolean usedNeeded = !(active);
      for (ListCell lc = row.firstCell(); lc != null; lc = lc.succ())
      {
        if (!usedNeeded)
        {
          Node n = (Node)lc.getInfo();
          groupIds.set(n, lastRowNumber);

          //only original nodes, i.e. nodes that are not part of a split edge
          if (realEdges.get(n) == null)
          {
            Edge e = n.firstOutEdge();
            while (e != null && !usedNeeded)
            {
              Edge real = (Edge)realEdges.get(e.target());
              LabelLayoutData[] labeldata;
              if (real == null)
              {
                labeldata = (LabelLayoutData[])edgeLabelDp.get(e);
              } else
              {
                labeldata = (LabelLayoutData[])edgeLabelDp.get(real);
              }
              if (labeldata != null && labeldata.length > 0)
              {
                // the edge has labels, check whether it is blocked
                if (!isBlocked(e, rowMapping))
                {
                  // there are labels, and the edge is NOT blocked
                  usedNeeded = true;
                }
              }
              e = e.nextOutEdge();
            }
          }
        } else
        {//splitting is already decided, only assign the group
          groupIds.set(lc.getInfo(), lastRowNumber);
        }
      }

      // if not done with the rows and there are edges to split, split them up
      if (i < layers.length - 1 && usedNeeded)
      {
        //an additional row is inserted after the current one,
        //all the label nodes are placed in it
        NodeList labelNodes = new NodeList();
        result.add(labelNodes);
        rowMapping.add(result.size() - 1, HierarchicLayouter.hab);

        //iterate nodes of current row
        for (NodeCursor nc = row.nodes(); nc.ok(); nc.next())
        {
          Node origNode = nc.node();
          //go through all the out edges
          int outEdges = origNode.outDegree();
          EdgeCursor oec = origNode.outEdges();
          for (int j = 0; j < outEdges; j++, oec.next())
          {
            Node oldTarget = oec.edge().target();
            Node labelNode = graph.createNode();
            top.set(labelNode, HierarchicLayouter.hab);
            graph.setSize(labelNode, 1.0, 1.0);
            Edge sourceSide = graph.createEdge(origNode, labelNode);
            Edge targetSide = graph.createEdge(labelNode, oldTarget);
            graph.getEdgeLayout(sourceSide).setSourcePoint(graph.getEdgeLayout(oec.edge()).getSourcePoint());
            graph.getEdgeLayout(targetSide).setTargetPoint(graph.getEdgeLayout(oec.edge()).getTargetPoint());

            //try to find out which edge is actually split here
            Edge realEdge = (Edge)realEdges.get(origNode);

            //if the source is an original node take the real edge of the target
            if (realEdge == null)
            {
              realEdge = (Edge)realEdges.get(oldTarget);
            }
            //otherwise the edge itself is the real edge
            if (realEdge == null)
            {
              realEdge = oec.edge();
            }
            realEdges.set(labelNode, realEdge);

            labelNodes.add(labelNode);
            groupIds.set(labelNode, rowNumber);
            graph.hide(oec.edge());
          }
        }
      }
    }

    Node[] helperNodes = new Node[result.size()];
    this.nodeLabels = graph.createNodeMap();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
    {
      Edge e = ec.edge();
      //start at the first segment of each split edge
      if (realEdges.get(e.source()) == null && realEdges.get(e.target()) != null)
      {
        //the original edge that was split
        Edge realEdge = (Edge)realEdges.get(e.target());
        LabelLayoutData[] labelData = getLabelData(realEdge);

        if (labelData != null && labelData.length > 0)
        {
          int index = 0;
          Edge inEdge = e;
          //go down til no temp target any more
          while (realEdges.get(inEdge.target()) != null)
          {
            Node splitnode = inEdge.target();
            Object rowType = rowMapping.get(groupIds.getInt(splitnode));
            //collect the split nodes that lie in label rows
            if (rowType == HierarchicLayouter.hab || rowType == HierarchicLayouter.xz || rowType == HierarchicLayouter.yz)
            {
              helperNodes[index++] = splitnode;
            }
            inEdge = splitnode.firstOutEdge();
          }
          //place the labels on nodes
          for (int ldi = 0; ldi < labelData.length; ldi++)
          {
            Node placeHere = null;

            switch (labelData[ldi].getPreferredPlacement() & 7)
            {
              case 0:
              case 4:
                placeHere = helperNodes[index / 2];
                break;
              case 1:
                placeHere = helperNodes[orientations.getBool(realEdge) ? (index - 1) : (0)];
                break;
              case 2:
                placeHere = helperNodes[orientations.getBool(realEdge) ? (0) : (index - 1)];
                break;
              default:
                placeHere = helperNodes[0];
            } //switch

            addLabel(placeHere, labelData[ldi]);
          }
        }
      }
    }
    placeNodeLabels();
    return (NodeList[])result.toArray(new NodeList[result.size()]);
  }



  /**
   * Adds a label dataitem to a helper node
   */
  private void addLabel(Node helperNode, LabelLayoutData labelData)
  {
    YList list = (YList)nodeLabels.get(helperNode);
    if (list == null)
    {
      list = new YList();
      nodeLabels.set(helperNode, list);
    }
    list.add(labelData);
  }

  /**
   * Retrieves the maximum of the label widths in the list
   */
  double maxWidth(List labelList)
  {
    double max = 0;
    for (int i = 0; i < labelList.size(); i++)
    {
      max = Math.max(((LabelLayoutData)labelList.get(i)).getWidth(), max);
    }
    return max;
  }

  /**
   * Arranges the label data items of each helper node relative to that node,
   * resizes the node to fit them and moves the ports of its edges onto the
   * column the labels are aligned to.
   */
  private void placeNodeLabels()
  {
    List horizontalAlignedTop = new ArrayList(5);
    List horizontalAlignedRight = new ArrayList(5);
    List horizontalAlignedLeft = new ArrayList(5);
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
    {
      Node helper = nc.node();
      YList labelDataList = (YList)nodeLabels.get(helper);
      //only if there are any dataitems
      if (labelDataList != null)
      {
        LabelLayoutData[] labelData = (LabelLayoutData[])labelDataList.toArray(new LabelLayoutData[labelDataList.size()]);
        Edge realEdge = (Edge)realEdges.get(helper);
        if (realEdge == null)
        {
          throw new IllegalStateException("realEdge == null: Can't be!!!");
        }

        //find the maximum label width of every group
        double maxLeftRightWidth = 0;
        double maxTopWidth = 0;
        double ignoreHeight = 0;
        for (int ldi = 0; ldi < labelData.length; ldi++)
        {
          int orientation = (labelData[ldi].getPreferredPlacement() & 0x38);
          if (orientation == 16)
          {
            maxLeftRightWidth = Math.max(maxLeftRightWidth, labelData[ldi].getWidth());
          } else if (orientation == 32)
          {
            maxTopWidth = Math.max(maxTopWidth, labelData[ldi].getWidth());
          } else
          {
            ignoreHeight = Math.max(ignoreHeight, labelData[ldi].getWidth());
          }
        }
        // try to make some balance between the centred labels and the two sides
        if (ignoreHeight > maxLeftRightWidth * 2) maxLeftRightWidth = ignoreHeight / 2;
        if (ignoreHeight > maxTopWidth * 2) maxTopWidth = ignoreHeight / 2;

        //labels are stacked in the order of the placements 1, 4, 0 and 2
        byte[] placementOrder = new byte[]
        {
            1, 4, 0, 2
        };
        double labelMaxHeight = 0;
        for (int i = 0; i < placementOrder.length; i++)
        {
          horizontalAlignedTop.clear();
          horizontalAlignedRight.clear();
          horizontalAlignedLeft.clear();
          //sort the labeldata into the lists
          for (int ldi = 0; ldi < labelData.length; ldi++)
          {
            if ((labelData[ldi].getPreferredPlacement() & 7) == placementOrder[i])
            {
              switch (labelData[ldi].getPreferredPlacement() & 0x38)
              {
                case 16:
                  horizontalAlignedTop.add(labelData[ldi]);
                  break;
                case 32:
                  horizontalAlignedRight.add(labelData[ldi]);
                  break;
                default:
                  horizontalAlignedLeft.add(labelData[ldi]);
              }
            }
          }
          double topShift = labelMaxHeight;
          double rightShift = labelMaxHeight;

          //labels starting at the alignment column
          for (int j = 0; j < horizontalAlignedTop.size(); j++)
          {
            LabelLayoutData data = (LabelLayoutData)horizontalAlignedTop.get(j);
            data.setLocation(maxTopWidth, topShift);
            topShift += data.getHeight();
          }
          //labels ending at the alignment column
          for (int j = 0; j < horizontalAlignedRight.size(); j++)
          {
            LabelLayoutData data = (LabelLayoutData)horizontalAlignedRight.get(j);
            data.setLocation(maxTopWidth - data.getWidth(), rightShift);
            rightShift += data.getHeight();
          }
          //centred labels below both
          labelMaxHeight = Math.max(topShift, rightShift);
          for (int j = 0; j < horizontalAlignedLeft.size(); j++)
          {
            LabelLayoutData data = (LabelLayoutData)horizontalAlignedLeft.get(j);
            data.setLocation(maxTopWidth - data.getWidth() / 2, labelMaxHeight);
            labelMaxHeight += data.getHeight();
          }
        }

        double labelWidth = maxLeftRightWidth + maxTopWidth;
        graph.setSize(helper, labelWidth, labelMaxHeight);
        YPoint left = new YPoint(-labelWidth / 2 + maxTopWidth, -labelMaxHeight / 2);
        graph.setTargetPointRel(helper.firstInEdge(), left);
        YPoint right = new YPoint(-labelWidth / 2 + maxTopWidth, labelMaxHeight / 2);
        graph.setSourcePointRel(helper.firstOutEdge(), right);

        if (orientations.getBool(realEdge))
        {
          //mirror the label locations vertically
          for (int i = 0; i < labelData.length; i++)
          {
            LabelLayoutData data = labelData[i];
            data.setLocation(data.getX(), labelMaxHeight - data.getHeight() - data.getY());
          }
        }
      }
    }
  }




  /**
   * Retrieves the labeldata of a given Edge.
   */
  public LabelLayoutData[] getLabelData(Edge edge)
  {
    DataProvider labelLayoutDP = graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
    if (labelLayoutDP == null)
    {
      return null;
    }

    //Retrieve the labeldata items.
    return (LabelLayoutData[])labelLayoutDP.get(edge);
  }

  private LabelLayoutData[] getNodeLabels(Node n)
  {
    YList labelDataList = (YList)nodeLabels.get(n);
    if (labelDataList != null)
    {
      return (LabelLayoutData[])labelDataList.toArray(new LabelLayoutData[labelDataList.size()]);
    }
    return null;
  }

  /**
   * Method checks whether or not edge label layout is applicable
   * here.
   * It is not applicable if disabled or no edge labels present.
   */
  private boolean isApplicable()
  {
    // if disabled: return immediately
    if (!isEnabled()) return false;

    //check for dataprovider for labels. if have no labels no reason to call
    if (graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY) == null)
    {
      return false;
    }

    return true;
  }

  /**
   * Performs edge label layout for a list of edges and for all self-loops.
   * Does nothing if edge label layout is not applicable.
   * @param edgesToPlaceLabels the edges whose labels should be
   * arranged by edge label layouter
   */
  public void applyLabels(EdgeList edgesToPlaceLabels)
  {
    if (!isApplicable())
    {
      return;
    }

    //the labels of the helper nodes were placed relative to
    //their node, move them to absolute coordinates
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
    {
      Node n = nc.node();
      LabelLayoutData[] ld = getNodeLabels(n);
      if (ld != null)
      {
        Edge realEdge = (Edge)realEdges.get(n);
        if (realEdge == null)
        {
          throw new IllegalStateException("realEdge == null: Can't be!!!");
        }
        NodeLayout nl = graph.getLayout(n);
        double minX = nl.getX();
        double minY = nl.getY();
        double maxX = minX + nl.getWidth();
        double maxY = minY + nl.getHeight();
        {
          for (int i = 0; i < ld.length; i++)
          {
            double x = ld[i].getX();
            double y = ld[i].getY();
            ld[i].setLocation(x + minX, y + minY);
          }
        }



      }
    }

    //place all edge labels with the edge label layouters
    placeEdgeLabels(edgesToPlaceLabels);

    //place the labels of self-loops
    placeSelfLoopLabels();

    // dispose node label map again
    graph.disposeNodeMap(nodeLabels);
  }

  /**
   * Places the labels of all self-loops in the graph at the first
   * horizontal segment from either end of their path.
   */
  public void placeSelfLoopLabels()
  {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
    {
      //If there are no self-loops nothing happens
      if (ec.edge().isSelfLoop())
      {
        Edge eSelf = ec.edge();
        LabelLayoutData[] ldSelf = getLabelData(eSelf);
        if (ldSelf != null)
        {
          Arrays.sort(ldSelf, forwardComparator);

          YList polyLine = graph.getPathList(eSelf);
          YPoint[] route = (YPoint[])polyLine.toArray(new YPoint[polyLine.size()]);
          YPoint lastPoint = route[0];
          int labelIndex = 1;

          //first horizontal segment from the start
          for (labelIndex = 1; labelIndex < route.length; labelIndex++)
          {
            YPoint current = route[labelIndex];

            if (lastPoint.getY() == current.getY())
            {
              placeAtPoint(lastPoint, current, ldSelf, true);
              break;
            }
            lastPoint = current;
          }

          //first horizontal segment from the end
          YPoint anotherLastPoint = route[route.length - 1];
          for (labelIndex = route.length - 2; labelIndex >= 0; labelIndex--)
          {
            YPoint current = route[labelIndex];

            if (anotherLastPoint.getY() == current.getY())
            {
              placeAtPoint(anotherLastPoint, current, ldSelf, false);
              break;
            }
            anotherLastPoint = current;
          }
        }
      }//If self-loop
    }//for edges
  }

  /**
   * Places the labels of the given edges at the first horizontal
   * segment from either end of their path.
   */
  public void placeEdgeLabels(EdgeList edgesToPlaceLabels)
  {
    for (EdgeCursor ec = edgesToPlaceLabels.edges(); ec.ok(); ec.next())
    {
      Edge edge = ec.edge();
      LabelLayoutData[] labelDatas = getLabelData(edge);
      if (labelDatas != null)
      {
        Arrays.sort(labelDatas, forwardComparator);

        YList polyLine = graph.getPathList(edge);
        YPoint[] route = (YPoint[])polyLine.toArray(new YPoint[polyLine.size()]);
        YPoint lastPoint = route[0];
        int labelIndex = 1;

        //first horizontal segment from the start
        for (labelIndex = 1; labelIndex < route.length; labelIndex++)
        {
          YPoint current = route[labelIndex];

          if (lastPoint.getY() == current.getY())
          {
            placeAtPoint(lastPoint, current, labelDatas, true);
            break;
          }
          lastPoint = current;
        }

        //first horizontal segment from the end
        YPoint anotherLastPoint = route[route.length - 1];
        for (labelIndex = route.length - 2; labelIndex >= 0; labelIndex--)
        {
          YPoint current = route[labelIndex];

          if (anotherLastPoint.getY() == current.getY())
          {
            placeAtPoint(anotherLastPoint, current, labelDatas, false);
            break;
          }
          anotherLastPoint = current;
        }

      }//if edgeLabels
    }//if foreach edge
  }

  /**
   * Places labels in a row next to <code>last</code>, vertically centred on it.
   * The row grows to the right if <code>current</code> lies right of <code>last</code>,
   * to the left otherwise.
   * @param last the end point of the horizontal segment the labels are placed at
   * @param current the other end point of the segment
   * @param labelDatas are all labels at this point, sorted
   * @param before if <code>true</code> the labels are taken from the start of the array
   * until one with placement 2, otherwise from the end as long as their placement is 2.
   */
  void placeAtPoint(final YPoint last, final YPoint current, final LabelLayoutData[] labelDatas, final boolean before) {
		double tempX; //Used to move over the space
		final boolean leftToRight = (last.getX() < current.getX());

		if (leftToRight) {
			if (before) {
				tempX = (last.getX()) + 10.0;
				double tempY = last.getY();
				//Place Labels from left to right
				for (int myLabel = 0; myLabel < labelDatas.length; myLabel++) {
					final LabelLayoutData ld = labelDatas[myLabel];
					if ((ld.getPreferredPlacement() & 7) == 2)
						return;
					ld.setLocation(tempX, (tempY - ld.getHeight() / 2));
					tempX += ld.getWidth() + 10.0;
				}
				return;
			}
			tempX = (last.getX()) + 10.0;
			double tempY = last.getY();

			//Place Labels from the end of the array to the right
			for (int myLabel = labelDatas.length - 1; myLabel >= 0; myLabel--) {
				final LabelLayoutData ld = labelDatas[myLabel];
				if ((ld.getPreferredPlacement() & 7) != 2)
					return;

				ld.getBounds().getBoundingBox();

				ld.setLocation(tempX, (tempY - ld.getHeight() / 2));
				tempX += ld.getWidth() + 10.0;
			}
			return;
		}

		if (before) {
			tempX = (last.getX()) - 10.0;
			double tempY = last.getY();

			//Place Labels from right to left
			for (int myLabel = 0; myLabel < labelDatas.length; myLabel++) {
				final LabelLayoutData ld = labelDatas[myLabel];
				if ((ld.getPreferredPlacement() & 7) == 2) return;
				ld.setLocation((tempX - ld.getWidth()), (tempY - (ld.getHeight() / 2)));
				tempX -= ld.getWidth() + 10.0;
			}
			return;
		}
		tempX = (last.getX()) - 10.0;
		double tempY = last.getY();

		//Place Labels from the end of the array to the left
		for (int myLabel = labelDatas.length - 1; myLabel >= 0; myLabel--) {
			final LabelLayoutData ld = labelDatas[myLabel];
			if ((ld.getPreferredPlacement() & 7) != 2) return;

			ld.setLocation((tempX - ld.getWidth()), (tempY - (ld.getHeight() / 2)));
			tempX -= ld.getWidth() + 10.0;
		}
	}

  /**
   * Checks whether the chain of split edges that contains <code>e</code>
   * passes a row whose type blocks label placement.
   * @param e the edge to check
   * @param rowMapping the row types by row index
   * @return <code>true</code> if the edge blocks labeling.
   */
  private boolean isBlocked(Edge e, List rowMapping)
  {
    Edge current = e;
    int groupID = groupIds.getInt(current.source());
    //walk upwards along the split edge
    while (realEdges.get(current.source()) != null)
    {
      if (rowMapping.get(groupID) == HierarchicLayouter.yz || rowMapping.get(groupID) == HierarchicLayouter.xz)
      {
        return true;
      }
      current = current.source().firstInEdge();
      groupID--;
    }
    //walk downwards along the split edge
    current = e;
    groupID = groupIds.getInt(current.source()) + 1;
    while (realEdges.get(current.target()) != null)
    {
      current = current.target().firstOutEdge();
      if (rowMapping.get(groupID) == HierarchicLayouter.yz || rowMapping.get(groupID) == HierarchicLayouter.xz)
      {
        return true;
      }
      groupID++;
    }
    return false;
  }

  /**
   * Clears all references held by this instance.
   */
  public void release()
  {
    orientations = null;
    realEdges = null;
    nodeLabels = null;
    groupIds = null;
    graph = null;
  }

  /**
   * Returns whether this edge label layouter is active, that is,
   * splits only rows with labeled edges that are not blocked.
   * @return true if the edge label layouter is currently active.
   */
  public boolean isActive()
  {
    return active;
  }

  /**
   * Specifies whether or not this edge label layouter is
   * active.
   */
  public void setActive(boolean active)
  {
    this.active = active;
  }



  /**
   * Comparator that orders label data by preferred placement:
   * first by the bits 0x7, then by the bits 0x38.
   */
  private static class PlacementComparator implements Comparator
  {
    boolean reversed; //true: the compared objects are swapped

    PlacementComparator(boolean reverse)
    {
      this.reversed = reverse;
    }

    public int compare(Object o1, Object o2)
    {
      //the placement of the first label
      byte a;
      //the placement of the second label
      byte b;
      if (reversed)
      {
        b = ((LabelLayoutData)o1).getPreferredPlacement();
        a = ((LabelLayoutData)o2).getPreferredPlacement();
      } else
      {
        a = ((LabelLayoutData)o1).getPreferredPlacement();
        b = ((LabelLayoutData)o2).getPreferredPlacement();
      }

      int horizontalPlacementA = a & 0x38;
      int horizontalPlacementB = b & 0x38;

      int verticalPlacementA = a & 7;
      int verticalPlacementB = b & 7;

      if (verticalPlacementA == verticalPlacementB)
      {
        //both elements are equal
        if (horizontalPlacementA == horizontalPlacementB) return 0;
        else if (horizontalPlacementA == 16) return -1;
        else if (horizontalPlacementB == 16) return 1;
        else if (horizontalPlacementA == 32) return -1;
        else if (horizontalPlacementB == 32) return 1;
        else return 0;
      } else
      {
        if (verticalPlacementA == 1) return -1;
        else if (verticalPlacementA == 2) return 1;
        else if (verticalPlacementB == 1) return 1;
        else if (verticalPlacementB == 2) return -1;
        else return 0;
      }
    }
  }
}
