/*
 * Places every node at coordinates taken from two vectors computed from a weighted matrix of the
 * graph, then scales the drawing so that the mean edge length matches a requested value.
 * doLayoutCore drives the run. acceptGraph stores the graph and its node count in fields, and
 * buildSystem fills a packed lower-triangle matrix and one weight per node. computeEigenvectors
 * runs power iteration on a scaled and shifted copy, and the two vectors it returns become x and
 * y. The fields must be set by acceptGraph before buildSystem reads them, and reset clears them at
 * the end, so an instance handles one layout at a time. Node indices serve as matrix rows, so they
 * must lie in 0 to nodeCount - 1.
 */
package y.layout.organic;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.layout.CanonicMultiStageLayouter;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;

class SpectralLayouter extends CanonicMultiStageLayouter
{
    public double getEdgeLength()
    {
        return edgeLength;
    }

    public void setEdgeLength(double d)
    {
        edgeLength = d;
    }

    public SpectralLayouter()
    {
        // Target mean distance between edge endpoints; doLayoutCore scales the computed
        // coordinates so that their average edge length equals this value.
        edgeLength = 80D;
    }

    public boolean canLayoutCore(LayoutGraph layoutgraph)
    {
        // Every graph is reported as accepted; doLayoutCore itself ignores a null or empty graph.
        return true;
    }

    // Fills the packed lower triangle of the Laplacian and the per-node weights.
    private void buildSystem(float af[], float af1[])
    {
        // When this flag is set, the do-while loop ends after its first node.
        boolean flag = OutputRestriction.z != 0;
        NodeCursor nodecursor = layoutGraph.nodes();
        do
        {
            if(!nodecursor.ok())
                break;
            Node node = nodecursor.node();
            // Entry (row r, column c) with c <= r sits at c + r(r+1)/2; for three nodes, (0,2) is
            // at index 3 and (2,2) at index 5, in an array of six.
            int i = node.index();
            float f1 = 0.0F;
            // Each non-loop edge is seen twice, once here from its target and once in the out-edge
            // scan from its source; only this scan lowers its off-diagonal entry, by 1, while each
            // endpoint's count gains 1. Self-loops (i == j) are skipped and parallel edges add up.
            for(Edge edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge())
            {
                int j = edge.source().index();
                if(i < j)
                {
                    f1++;
                    af[i + (j * (j + 1)) / 2]--;
                } else
                if(i > j)
                {
                    f1++;
                    af[j + (i * (i + 1)) / 2]--;
                }
            }

            for(Edge edge1 = node.firstOutEdge(); edge1 != null; edge1 = edge1.nextOutEdge())
            {
                int l = edge1.target().index();
                if(i != l)
                {
                    f1++;
                }
            }

            // The diagonal holds the number of incident non-loop edges; no scan writes to a
            // diagonal entry.
            af[i + (i * (i + 1)) / 2] = f1;
            // Integer division: degree 2 gives weight 1 and degree 5 gives 2; every weight is at
            // least 1, so the square roots used later are never zero.
            af1[i] = 1 + node.degree() / 3;
            nodecursor.next();
        } while(!flag);
    }

    // Computes the two dominant non-trivial eigenvectors of the shifted, scaled system by power iteration.
    private double[][] computeEigenvectors(float af[], float af1[])
    {
        int i = af1.length;
        float af2[] = new float[i];
        // Square roots of the weights scale the matrix symmetrically and, at the end, map the
        // vectors back.
        for(int j = i - 1; j >= 0; j--)
            af2[j] = (float)Math.sqrt(af1[j]);

        // symmetric scaling of the packed matrix by the square roots of the weights
        float af3[] = new float[af.length];
        int k = 0;
        for(int i1 = 0; i1 < i; i1++)
        {
            for(int j2 = 0; j2 <= i1; j2++)
            {
                // Entry (r,c) becomes M[r][c] / (sqrt(w_r) * sqrt(w_c)), which keeps the matrix
                // symmetric, so one packed triangle still suffices.
                af3[k] = af[k] / (af2[i1] * af2[j2]);
                k++;
            }
        }

        // upper bound of the eigenvalues from the row sums
        float f = 0.0F;
        // Each row sums the absolute values of the entries stored left of its diagonal and of
        // those stored below it in its column, plus the diagonal itself; the largest sum f bounds
        // the largest eigenvalue.
        for(int i2 = 0; i2 < i; i2++)
        {
            float f2 = 0.0F;
            int k1 = i2 * (i2 + 1) / 2;
            for(int l1 = 0; l1 < i2; l1++)
                f2 += Math.abs(af3[l1 + k1]);
            f2 += af3[i2 + k1];
            for(int i3 = i2 + 1; i3 < i; i3++)
                f2 += Math.abs(af3[i2 + (i3 * (i3 + 1)) / 2]);
            if(f2 > f)
                f = f2;
        }

        // shift to f * I - M so that the smallest eigenvalues become the largest
        int l2 = 0;
        for(int l = 0; l < i; l++)
        {
            for(int i4 = 0; i4 < l; i4++)
            {
                af3[l2] = -af3[l2];
                l2++;
            }
            af3[l2] = f - af3[l2];
            l2++;
        }

        // trivial eigenvector
        double ad[] = new double[i];
        double d = 0.0D;
        for(int j1 = i - 1; j1 >= 0; j1--)
        {
            // The vector of weight square roots, normalised to unit length, is the direction every
            // later iterate is kept orthogonal to, so a single dot product removes it.
            ad[j1] = af2[j1];
            d += ad[j1] * ad[j1];
        }
        double d1 = 1.0D / Math.sqrt(d);
        for(int k2 = i - 1; k2 >= 0; k2--)
            ad[k2] *= d1;

        // first non-trivial eigenvector
        double ad1[] = new double[i];
        double d2 = 0.0D;
        for(int j3 = i - 1; j3 >= 0; j3--)
        {
            // The random nonnegative start means repeated runs can produce different layouts.
            ad1[j3] = af2[j3] * Math.abs(Math.random());
            d2 += ad1[j3] * ad1[j3];
        }
        double d3 = 1.0D / Math.sqrt(d2);
        for(int k3 = i - 1; k3 >= 0; k3--)
            ad1[k3] *= d3;

        double ad2[] = new double[i];
        double ad3[] = new double[i];
        // The cap allows at most 1001 iterations, because l3 is only decremented while the vector
        // is still changing.
        int l3 = 1000;
        double d5;
        do
        {
            System.arraycopy(ad1, 0, ad2, 0, i);
            double d4 = 0.0D;
            for(int l4 = i - 1; l4 >= 0; l4--)
                d4 += ad[l4] * ad1[l4];
            for(int i5 = i - 1; i5 >= 0; i5--)
                ad1[i5] -= ad[i5] * d4;
            System.arraycopy(ad1, 0, ad3, 0, i);
            float f3 = 0.0F;
            int j5 = 0;
            // multiplication with the packed symmetric matrix
            for(int l5 = 0; l5 < i; l5++)
            {
                // j5 advances to r(r+1)/2, the start of row r. After the row's own entries, j6
                // sits at the start of the next row, and adding r reaches column r there; each
                // later step adds the next row's length. For r = 1 this reads entries 1 and 2,
                // then jumps to 4, which is (2,1).
                j5 += l5;
                int j6 = j5;
                float f4 = 0.0F;
                for(int k6 = 0; k6 <= l5; k6++)
                {
                    f4 = (float)(f4 + ad3[k6] * af3[j6]);
                    j6++;
                }
                j6 += l5;
                for(int l6 = l5 + 1; l6 < i; l6++)
                {
                    f4 = (float)(f4 + ad3[l6] * af3[j6]);
                    j6 += l6 + 1;
                }
                ad1[l5] = f4;
                f3 += f4 * f4;
            }
            if(f3 == 0.0F)
            {
                System.arraycopy(ad3, 0, ad1, 0, i);
                break;
            }
            // Once the vector is normalised, its dot product with the previous iterate ad2
            // approaches 1 as the direction settles; the loop stops when 1 - dot is at most 1e-7.
            double d7 = 1.0D / Math.sqrt(f3);
            d5 = 0.0D;
            for(int i7 = i - 1; i7 >= 0; i7--)
            {
                ad1[i7] *= d7;
                d5 += ad1[i7] * ad2[i7];
            }
        } while(1.0D - d5 > 1e-07D && l3-- > 0);

        // second non-trivial eigenvector
        double ad4[] = new double[i];
        double d8 = 0.0D;
        for(int k7 = i - 1; k7 >= 0; k7--)
        {
            ad4[k7] = af2[k7] * Math.abs(Math.random());
            d8 += ad4[k7] * ad4[k7];
        }
        double d9 = 1.0D / Math.sqrt(d8);
        for(int l7 = i - 1; l7 >= 0; l7--)
            ad4[l7] *= d9;

        // The same iteration with the same cap, but it projects out both the excluded vector and
        // the first result, so it settles on a different direction.
        int i8 = 1000;
        double d14;
        do
        {
            System.arraycopy(ad4, 0, ad2, 0, i);
            double d10 = 0.0D;
            for(int i9 = i - 1; i9 >= 0; i9--)
                d10 += ad[i9] * ad4[i9];
            double d11 = 0.0D;
            for(int j9 = i - 1; j9 >= 0; j9--)
                d11 += ad1[j9] * ad4[j9];
            for(int k9 = i - 1; k9 >= 0; k9--)
                ad4[k9] -= ad[k9] * d10 + ad1[k9] * d11;
            System.arraycopy(ad4, 0, ad3, 0, i);
            float f5 = 0.0F;
            int i10 = 0;
            for(int j10 = 0; j10 < i; j10++)
            {
                i10 += j10;
                int l10 = i10;
                float f6 = 0.0F;
                for(int i11 = 0; i11 <= j10; i11++)
                {
                    f6 = (float)(f6 + ad3[i11] * af3[l10]);
                    l10++;
                }
                l10 += j10;
                for(int j11 = j10 + 1; j11 < i; j11++)
                {
                    f6 = (float)(f6 + ad3[j11] * af3[l10]);
                    l10 += j11 + 1;
                }
                ad4[j10] = f6;
                f5 += f6 * f6;
            }
            if(f5 == 0.0F)
            {
                System.arraycopy(ad3, 0, ad4, 0, i);
                break;
            }
            double d15 = 1.0D / Math.sqrt(f5);
            d14 = 0.0D;
            for(int k11 = i - 1; k11 >= 0; k11--)
            {
                ad4[k11] *= d15;
                d14 += ad4[k11] * ad2[k11];
            }
        } while(1.0D - d14 > 1e-07D && i8-- > 0);

        // undo the scaling
        for(int l11 = i - 1; l11 >= 0; l11--)
        {
            // Dividing by the square roots maps both vectors back from the scaled system; they are
            // not renormalised, because doLayoutCore rescales them anyway.
            ad1[l11] /= (double)af2[l11];
            ad4[l11] /= (double)af2[l11];
        }
        return (new double[][] {
            ad1, ad4
        });
    }

    public void doLayoutCore(LayoutGraph layoutgraph)
    {
        boolean flag = OutputRestriction.z != 0;
        if(!acceptGraph(layoutgraph))
            return;
        // The packed triangle holds nodeCount(nodeCount+1)/2 floats, computed in int arithmetic,
        // so memory grows quadratically with the node count.
        float af[] = new float[(nodeCount * (nodeCount + 1)) / 2];
        float af1[] = new float[nodeCount];
        buildSystem(af, af1);
        double ad[][] = computeEigenvectors(af, af1);
        double ad1[] = ad[0];
        double ad2[] = ad[1];
        LayoutTool.resetPaths(layoutgraph);
        double d = 0.0D;
        // This sums the Euclidean length of every edge in eigenvector coordinates; when the flag
        // is set, only the first edge is counted.
        for(EdgeCursor edgecursor = layoutgraph.edges(); edgecursor.ok(); edgecursor.next())
        {
            Edge edge = edgecursor.edge();
            int i = edge.source().index();
            int j = edge.target().index();
            double d1 = ad1[i] - ad1[j];
            double d2 = ad2[i] - ad2[j];
            d += Math.sqrt(d1 * d1 + d2 * d2);
            if(flag)
                break;
        }

        // With no edges the mean falls back to 600, which gives a scale of edgeLength / 600.
        double d3 = 600D;
        if(layoutgraph.E() > 0)
            d3 = d / (double)layoutgraph.E();
        double d4 = 1.0D;
        // Example: a mean length of 0.02 with edgeLength 80 gives a scale of 4000. A zero mean,
        // where all endpoints coincide, leaves the scale at 1.
        if(d3 > 0.0D)
            d4 = edgeLength / d3;
        NodeCursor nodecursor = layoutgraph.nodes();
        do
        {
            if(!nodecursor.ok())
                break;
            int k = nodecursor.node().index();
            // Nodes are placed wherever the scaled vectors put them; no translation is applied.
            layoutgraph.setCenter(nodecursor.node(), ad1[k] * d4, ad2[k] * d4);
            nodecursor.next();
        } while(!flag);
        // Clears the graph reference and node count so that no graph is held between calls; the
        // early return skips it because nothing was stored then.
        reset();
    }

    private boolean acceptGraph(LayoutGraph layoutgraph)
    {
        if(layoutgraph == null || layoutgraph.N() < 1)
        {
            return false;
        } else
        {
            // These values are kept in fields because buildSystem reads them without taking
            // parameters.
            layoutGraph = layoutgraph;
            nodeCount = layoutgraph.nodeCount();
            return true;
        }
    }

    private void reset()
    {
        layoutGraph = null;
        nodeCount = 0;
    }

    private LayoutGraph layoutGraph;
    private int nodeCount;
    private double edgeLength;

    static final class Point
    {

        double x;
        double y;

        Point()
        {
        }
    }

}
