/*
 * Builds the containment forces that keep nodes inside their group nodes during a force-directed
 * layout of a grouped graph. The first pass of layOut gives each flagged group an inner rectangle
 * force, inset from the group bounds, and an anchored outer rounded-rectangle force, padded by a
 * radius. The second pass files each group's outer force under its nearest flagged ancestor or in
 * the root list. The third pass points every other node at its ancestor's list and sets edge
 * lengths. The map is published through a NodeSetsProvider added to the sink, and cleanup must
 * follow to dispose it and unregister the provider.
 */
package y.layout.organic.group;

import java.util.ArrayList;
import java.util.List;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.geom.YInsets;
import y.layout.LayoutGraph;
import y.layout.grouping.Grouping;
import y.layout.grouping.GroupingKeys;
import y.util.DataProviders;

/**
 * Keeps state between layOut and cleanup, so one instance serves one layout run at a time.
 */
class GroupBoundsStage implements LayoutStage
{
    /**
     * Receives the provider in layOut and gives it up again in cleanup.
     */
    private final ListSink sink;
    /**
     * Maps each node to the list of bound forces that act on it; it outlives layOut because the
     * registered provider reads it, and only cleanup disposes it.
     */
    private NodeMap nodeLists;
    /**
     * Kept so that cleanup can remove exactly the provider that layOut added.
     */
    private NodeSetsProvider listProvider;


    GroupBoundsStage( ListSink sink )
    {
        this.sink = sink;
    }


    /**
     * Without data under FLAG_KEY every node reads as flagged, so every group node gets its own
     * bound forces.
     */
    private DataProvider getFlagProvider( LayoutGraph graph )
    {
        DataProvider flagDP = graph.getDataProvider( LayoutKeys.FLAG_KEY );
        if ( flagDP == null )
        {
            flagDP = DataProviders.createConstantDataProvider( Boolean.TRUE );
        }
        return flagDP;
    }


    public void layOut( LayoutContext context, LayoutData data )
    {

        // The cancel flag is read once; when it is set, each pass below stops at its first step.
        final boolean dbug = LayoutData.cancel;

        final LayoutGraph graph = data.getGraph();

        // A flat graph has no groups to bound, so this returns before nodeLists is created and
        // registers nothing with the sink.
        if ( Grouping.isFlat( graph ) )
        {
            return;
        }

        // set bound forces for all group nodes
        final DataProvider insetsProvider = graph
            .getDataProvider( GroupingKeys.GROUP_NODE_INSETS_DPKEY );

        // Created fresh on each call; it is not disposed at the end of layOut because the provider
        // keeps reading it.
        nodeLists = graph.createNodeMap();

        final Grouping grouping = new Grouping( graph );
        // innerBounds holds, per flagged group, a list that starts with the group's own inner
        // force and later gains the outer forces of nested flagged groups; outerBounds holds one
        // outer force per flagged group.
        final NodeMap innerBounds = graph.createNodeMap();
        final NodeMap outerBounds = graph.createNodeMap();
        // Forces for nodes that have no flagged ancestor group.
        final List rootLevelGroupForces = new ArrayList();

        // Used when there is no insets provider or when it returns null for a group.
        final YInsets defaultInsets = new YInsets( 5, 5, 5, 5 );
        final DataProvider flagProvider = getFlagProvider( graph );

        int numGroups = 0;

        for ( final NodeCursor nc = graph.nodes(); nc.ok(); nc.next() )
        {
            final Node node = nc.node();
            boolean isGroup = grouping.isGroupNode( node );
            if(dbug)
            {
                break;
            }

            // Unflagged groups get no forces here; their content is handed to their nearest
            // flagged ancestor in the later passes.
            if ( isGroup && flagProvider.getBool( node ) )
            {
                numGroups++;

                YInsets insets = defaultInsets;

                if ( insetsProvider != null )
                {
                    final YInsets ins = YInsets.asYInsets( insetsProvider
                        .get( node ) );
                    if ( ins != null )
                    {
                        insets = ins;
                    }
                }

                // Example: a group at (0,0) of size 100x60 with the default insets gives an inner
                // rectangle at (5,5) of size 90x50 and a radius of min(90,50)/10 = 5.
                final double innerLeft = graph.getX( node ) + insets.left;
                final double innerTop = graph.getY( node ) + insets.top;
                final double innerW = graph.getWidth( node ) - insets.left
                        - insets.right;
                final double innerH = graph.getHeight( node ) - insets.top
                        - insets.bottom;
                // The radius serves both as the corner rounding of both shapes and as the padding
                // of the outer shape.
                final double radius = Math.min( innerW, innerH ) / 10;

                final BoundForce inner = new BoundForce(
                    new RectangleShape( innerLeft, innerTop, innerW, innerH,
                        radius ), BoundForce.INNER_SHAPE, 0, 1 );

                inner.setStrength( 10 );

                // Starts with one entry; the second pass may append the outer forces of child
                // groups to this same list.
                final ArrayList lst = new ArrayList( 1 );
                lst.add( inner );
                innerBounds.set( node, lst );

                // The outer shape is the group rectangle grown by the radius on every side; with
                // the example above it lies at (-5,-5) with size 110x70.
                final BoundForce outer = new BoundForce(
                    new RoundedRectBounds( graph.getX( node ) - radius, graph
                        .getY( node )
                            - radius,
                        graph.getWidth( node ) + 2 * radius, graph
                            .getHeight( node )
                            + 2 * radius, radius ),
                    BoundForce.OUTER_SHAPE, 0, 1 );

                outer.setMode( BoundForce.ANCHOR );
                outer.setStrength( 10 );

                // Top-level groups go to the root list at once; nested groups whose ancestors are
                // all unflagged are added in the second pass.
                if ( grouping.getParent( node ) == grouping.getRoot() )
                {
                    rootLevelGroupForces.add( outer );
                }

                outerBounds.set( node, outer );

                // The group mark lets the third pass tell flagged groups apart from the nodes that
                // need a force list.
                final LayoutData.NodeData ndD = data.getNodeData( node );
                ndD.setWeight( 1 );
                ndD.setGroup( true );
            }

        }

        // Second pass: file each flagged group's outer force under its nearest flagged ancestor,
        // so child groups are held inside that ancestor's inner shape.
        if ( numGroups > 0 && ! dbug)
        {
            // add the outer bounds of each group to the inner bounds of its nearest flagged ancestor group
            for ( final NodeCursor cNodes = graph.nodes(); cNodes.ok(); cNodes
                .next() )
            {
                final Node v = cNodes.node();
                boolean isGroupNode = grouping.isGroupNode( v );
                if ( dbug )
                {
                    break;
                }

                if ( isGroupNode && flagProvider.getBool( v ) )
                {
                    final Node parent = grouping.getParent( v );

                    // Walks up through unflagged groups until it reaches a flagged group or the
                    // root.
                    Node curGrp = parent;

                    // skip ancestor groups that are not flagged
                    while ( curGrp != grouping.getRoot()
                            && !flagProvider.getBool( curGrp ) )
                    {
                        curGrp = grouping.getParent( curGrp );
                        if ( dbug )
                        {
                            break;
                        }
                    }

                    // The list object is shared, so every node that later receives this ancestor's
                    // list also sees the added child force.
                    if ( curGrp != grouping.getRoot() )
                    {
                        final BoundForce childBounds = (BoundForce) outerBounds
                            .get( v );
                        ( (List) innerBounds.get( curGrp ) ).add( childBounds );
                    }
                    else if ( parent != grouping.getRoot() )
                    {
                        rootLevelGroupForces.add( outerBounds.get( v ) );
                    }
                }
            }
        }

        if ( numGroups > 0 )
        {

            for ( final NodeCursor cNodes = graph.nodes(); cNodes.ok(); cNodes
                .next() )
            {
                final Node v = cNodes.node();
                final LayoutData.NodeData nd = data.getNodeData( v );
                if ( dbug )
                {
                    return;
                }

                // Handles every node that the first pass did not mark as a flagged group,
                // including unflagged group nodes.
                if ( !nd.isGroup() || !flagProvider.getBool( v ) )
                {
                    final Node parent = grouping.getParent( v );

                    Node curGrp = parent;

                    // skip ancestor groups that are not flagged
                    while ( curGrp != grouping.getRoot()
                            && !flagProvider.getBool( curGrp ) )
                    {
                        curGrp = grouping.getParent( curGrp );

                        if ( dbug )
                        {
                            break;
                        }
                    }

                    // The node receives the ancestor's list itself, not a copy, so all nodes in
                    // one group share one list; nodes with no flagged ancestor share the root
                    // list.
                    if ( curGrp != grouping.getRoot() )
                    {
                        nodeLists.set( v, innerBounds.get( curGrp ) );
                        if ( dbug )
                        {
                            nodeLists.set( v, rootLevelGroupForces );

                        }
                    }
                    else
                    {
                        nodeLists.set( v, rootLevelGroupForces );
                    }
                }
            }

            // set edge properties

            for ( final EdgeCursor ec = graph.edges(); ec.ok(); ec.next() )
            {
                final Edge e = ec.edge();
                if ( dbug )
                {
                    grouping.dispose();
                    return;
                }

                // Edges that Grouping reports as normal keep their length.
                if ( grouping.isNormalEdge( e ) )
                {
                    continue;
                }

                final Node srcParent = grouping.getParent( e.source() );
                final Node tgtParent = grouping.getParent( e.target() );

                // An endpoint counts as lying in an inner group when its parent is not the root
                // and is flagged.
                final boolean isSrcRoot = srcParent == grouping.getRoot();
                final boolean isTgtRoot = tgtParent == grouping.getRoot();
                final boolean isSrcInnerGroup = !isSrcRoot
                        && flagProvider.getBool( srcParent );
                final boolean isTgtInnerGroup = !isTgtRoot
                        && flagProvider.getBool( tgtParent );

                if ( isSrcInnerGroup && isTgtInnerGroup )
                {
                    // Endpoints in the same group keep their length; otherwise the length becomes
                    // the distance between the two group centers, for example centers at (0,0) and
                    // (30,40) give 50.
                    if ( tgtParent != srcParent )
                    {
                        // Nodes belong to different group

                        double srcCenterX = graph.getCenterX( srcParent );
                        double srcCenterY = graph.getCenterY( srcParent );
                        double tgtCenterX = graph.getCenterX( tgtParent );
                        double tgtCenterY = graph.getCenterY( tgtParent );

                        double length = Math.sqrt( ( ( tgtCenterX - srcCenterX ) * ( tgtCenterX - srcCenterX ) ) + ( ( tgtCenterY - srcCenterY ) * (tgtCenterY - srcCenterY) ) );

                        data.getEdgeData( e ).setLength( length );

                    }
                }
                else
                {
                    // When one end sits at root level and the other inside a flagged group, the
                    // length is 0.3 times half that group's diagonal: a 120x50 group gives
                    // sqrt(60²+25²) = 65, so 19.5. Other mixes, such as an unflagged non-root
                    // parent, keep their length.
                    if ( isTgtInnerGroup && isSrcRoot )
                    {
                        double w = graph.getWidth( tgtParent ) / 2.0;
                        double h = graph.getHeight( tgtParent ) / 2.0;
                        double length = Math.sqrt( ( w * w ) + ( h * h ) );
                        data.getEdgeData( e ).setLength( length * 0.3 );
                    }

                    if ( isSrcInnerGroup && isTgtRoot )
                    {
                        double w = graph.getWidth( srcParent ) / 2.0;
                        double h = graph.getHeight( srcParent ) / 2.0;
                        double length = Math.sqrt( ( w * w ) + ( h * h ) );
                        data.getEdgeData( e ).setLength( length * 0.3 );
                    }
                }
            }

            // Published only when at least one group was flagged; nodeLists is wrapped, not
            // copied.
            listProvider = new NodeSetsProvider( nodeLists );
            sink.add( listProvider );
        }

        // The force lists stay reachable through nodeLists after these maps are disposed, because
        // the map values are the list objects themselves.
        graph.disposeNodeMap( innerBounds );
        graph.disposeNodeMap( outerBounds );
        grouping.dispose();
    }


    /**
     * Undoes what layOut registered; a repeated call finds both fields null and does nothing.
     */
    void cleanup( LayoutData data )
    {
        if ( nodeLists != null )
        {
            data.getGraph().disposeNodeMap( nodeLists );
            nodeLists = null;
        }
        if ( listProvider != null )
        {
            sink.remove( listProvider );
            listProvider = null;
        }
    }

    /**
     * A rounded rectangle whose cached center is recomputed by each setter that moves or resizes
     * it.
     */
    static class RoundedRectBounds implements BoundsShape
    {
        private double x;
        private double y;
        private double width;
        private double height;
        private double centerX = x + width / 2;
        private double centerY = y + height / 2;
        /**
         * This default radius stays in effect only for instances built with the no-argument
         * constructor.
         */
        private double radius = 50d;


        public void setBounds( double x, double y, double width, double height )
        {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.centerX = this.x + this.width / 2;
            this.centerY = this.y + this.height / 2;
        }


        public double getRadius()
        {
            return this.radius;
        }


        public void setRadius( double radius )
        {
            this.radius = radius;
        }


        public double getHeight()
        {
            return height;
        }


        public void setHeight( double height )
        {
            this.height = height;
            this.centerY = this.y + this.height / 2;
        }


        public double getWidth()
        {
            return width;
        }


        public void setWidth( double width )
        {
            this.width = width;
            this.centerX = this.x + this.width / 2;
        }


        public double getX()
        {
            return x;
        }


        public void setX( double x )
        {
            this.x = x;
            this.centerX = this.x + this.width / 2;
        }


        public double getY()
        {
            return y;
        }


        public void setY( double y )
        {
            this.y = y;
            this.centerY = this.y + this.height / 2;
        }


        /**
         * Creates a new instance of RoundedRectBounds
         */
        public RoundedRectBounds()
        {
        }


        /**
         * Creates a new instance of RoundedRectBounds
         */
        public RoundedRectBounds( double x, double y, double width,
            double height, double radius )
        {
            // setBounds fills in the size and the center before the radius is stored.
            setBounds( x, y, width, height );
            this.radius = radius;
        }


        /**
         * The node position is shifted by the node's offset on both axes and then measured against
         * the center. Example used below: width 100, height 60, radius 10, so the straight sides
         * measure 80 and 40.
         */
        public Vec2 applyForce( NodeState ups, LayoutContext context,
            ForceAccumulator calculatedForce )
        {
            Vec2 pos = ups.getPosition();

            // A rectangle with no area leaves the accumulator unchanged.
            if ( width <= 0 || height <= 0 )
            {
                return calculatedForce;
            }

            // Lengths of the straight side parts between the rounded corners.
            double hzBodySide = width - ( 2 * radius );
            double vtBodySide = height - ( 2 * radius );

            double dX = pos.getX() - centerX - ups.getOffset();
            double dY = pos.getY() - centerY - ups.getOffset();

            // outside the bounds
            if ( Math.abs( dX ) > width / 2 || Math.abs( dY ) > height / 2 )
            {
                calculatedForce.clear();
                return calculatedForce;
            }

            // Inside the body the force is a unit vector pointing away from the center; dX=20,
            // dY=10 gives about (0.894, 0.447).
            if ( Math.abs( dX ) <= hzBodySide / 2
                    && Math.abs( dY ) <= vtBodySide / 2 )
            {
                // inside in both directions
                calculatedForce.set( dX, dY, 0 );
                calculatedForce.normalize();
                return calculatedForce;
            }
            else
            {
                // on the bounds
                double hzDstBounds = 0;
                double vtDstBounds = 0;

                // In the right band the force grows from 0 at the border to 1 at the body edge:
                // dX=45 gives hzDstBounds=5 and a force of 0.5.
                if ( dX > hzBodySide / 2 )
                {
                    hzDstBounds = width / 2 - dX;
                    if ( Math.abs( dY ) <= vtBodySide / 2 )
                    {
                        // inside vertically - attract in horizontal direction
                        // only
                        calculatedForce.set( hzDstBounds / radius, 0, 0 );
                        return calculatedForce;
                    }
                }
                else
                {
                    // Mirror of the right band: hzDstBounds is negative here, so the force points
                    // toward negative x.
                    if ( dX < -hzBodySide / 2 )
                    {
                        hzDstBounds = -width / 2 - dX;
                        if ( Math.abs( dY ) <= vtBodySide / 2 )
                        {
                            // inside vertically - attract in horizontal direction only
                            calculatedForce.set( hzDstBounds / radius, 0, 0 );
                            return calculatedForce;
                        }
                    }
                }

                // Same scheme for the lower and upper bands, using the vertical distance to the
                // border.
                if ( dY > vtBodySide / 2 )
                {
                    vtDstBounds = height / 2 - dY;
                    if ( Math.abs( dX ) <= hzBodySide / 2 )
                    {
                        // inside horizontally - attract in vertical direction
                        // only
                        calculatedForce.set( 0, vtDstBounds / radius, 0 );
                        return calculatedForce;
                    }
                }
                else
                {
                    if ( dY < -vtBodySide / 2 )
                    {
                        vtDstBounds = -height / 2 - dY;
                        if ( Math.abs( dX ) <= hzBodySide / 2 )
                        {
                            // inside horizontally - attract in vertical direction only
                            calculatedForce.set( 0, vtDstBounds / radius, 0 );
                            return calculatedForce;
                        }
                    }
                }

                // both hzDstBounds and vtDstBounds characterize a corner
                double rd = radius - Math.abs( hzDstBounds );
                double cd = radius - Math.abs( vtDstBounds );
                double c = Math.sqrt( ( rd * rd ) + ( cd * cd ) );
                double factor = 0;

                /*
                 * if c <= radius interpolate around the corner
                 */
                if ( !( c > radius ) )
                {
                    factor = 1 - ( c / radius );
                    calculatedForce.set( hzDstBounds, vtDstBounds, 0 );
                    calculatedForce.normalize();
                    calculatedForce.scale( factor );
                }
                else
                {
                    /* if c > radius ignore */
                    calculatedForce.clear();
                }
            }
            return calculatedForce;
        }
    }

    /**
     * Hands out the same provider for any graph it is asked about.
     */
    static class NodeSetsProvider extends NodeSetsProviderBase
    {
        private DataProvider dataProvider;


        NodeSetsProvider( DataProvider dataProvider )
        {
            this.dataProvider = dataProvider;
        }


        protected DataProvider getDataProvider( LayoutGraph layoutGraph )
        {
            return dataProvider;
        }
    }
}
