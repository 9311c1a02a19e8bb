/*
 * Groups a loose list of I_Edge objects into chains of edges (contours), then joins chains whose
 * end coordinates meet. addEdges drains the edge list into r_cont, growing contours at either end
 * and starting a new contour whenever edges remain. interconnectContours merges pairs of contours,
 * flipping edge order or direction as needed. Both methods change the lists passed in, and every
 * contour must be non-empty because its first and last edges are read.
 */
package com.torvibex.app.ext.imagecalculator.contour.generic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Generic Contour Extraction code (algorithm).
 *
 */
public class GenericContourExtraction {

    /**
     * Works in passes over the contours. Per pass, each contour gains at most one edge, either
     * prepended before its first edge or appended after its last edge when canConnectTo agrees.
     * Example: with r_cont empty and edges [e1, e2] where e2 isAfter e1, pass one only seeds [e1],
     * and pass two appends e2.
     */
    public static void addEdges(List<List<I_Edge>> r_cont,
                                List<I_Edge> r_aretes)
    {
        while (r_aretes.size() > 0)
        {
            for (int i=0;i<r_cont.size();i++)
            {
                List<I_Edge> cont = r_cont.get(i);

                I_Edge start = cont.get(0);
                I_Edge end = cont.get(cont.size()-1);

                for (int j=r_aretes.size()-1;j>=0;j--)
                {
                    I_Edge ar = r_aretes.get(j);
                    if (ar.isBefore(start))
                    {
                        if (ar.canConnectTo(start))
                        {
                            ar.setBefore(start);

                            cont.add(0, ar);

                            r_aretes.remove(ar);
                            start = cont.get(0);
                            // Ends the backward scan after one attachment, so removing from
                            // r_aretes inside the loop skips nothing; start is already refreshed
                            // for the next pass.
                            j=-1;
                        }
                    }
                    else if (ar.isAfter(end))
                        if (ar.canConnectTo(end))
                        {
                            ar.setAfter(end);

                            cont.add(ar);

                            end = cont.get(cont.size()-1);
                            r_aretes.remove(ar);
                            j=-1;
                        }
                }
            }

            // start a new contour with the first edge left over
            if (r_aretes.size() > 0)
            {
                // Seeding removes an edge whenever any remain, so every pass shrinks r_aretes and
                // the while loop always ends.
                List<I_Edge> new_cont = new ArrayList<>();
                I_Edge a = r_aretes.get(0);
                new_cont.add(a);
                r_cont.add(new_cont);
                r_aretes.remove(a);
            }
        }
    }

    /**
     * Merges each contour with later ones whose end coordinates match. Coordinates are compared
     * with equals, and merged contours are removed from r_cont.
     */
    public static void interconnectContours(List<List<I_Edge>> r_cont)
    {
        for (int i=0;i<r_cont.size()-1;i++)
        {
            List<I_Edge> ci = r_cont.get(i);
            I_Edge debuti = ci.get(0);
            I_Edge fini = ci.get(ci.size()-1);

            // Contours whose first edge isAfter their last edge are left out of merging, on both
            // the i and j side.
            if (debuti.isAfter(fini))
                continue;

            for (int j=i+1;j<r_cont.size();j++)
            {
                List<I_Edge> cj = r_cont.get(j);
                I_Edge debutj = cj.get(0);
                I_Edge finj = cj.get(cj.size()-1);

                if (debutj.isAfter(finj))
                    continue;

                boolean hasInterconnected = false;

                // Only the first matching endpoint case in this chain is tried; if canConnectTo
                // rejects it, the remaining cases are not checked for this pair.
                if (fini.getPoint2().equals(debutj.getPoint1()))
                {
                    if (fini.canConnectTo(debutj))
                    {
                        ci.addAll(cj);
                        r_cont.remove(cj);
                        hasInterconnected=true;
                        // i-- cancels the outer i++, so contour i is rescanned with its new ends;
                        // j past the end stops the inner loop.
                        i--;
                        j=r_cont.size();
                    }
                }
                else if (fini.getPoint2().equals(finj.getPoint2()))
                {
                    if (fini.canConnectTo(finj))
                    {
                        // Tail meets tail: for cj=[a,b], ci gains b then a, each with its points
                        // swapped.
                        Collections.reverse(cj);
                        for (I_Edge arc : cj)
                        {
                            arc.reversePoints();
                            ci.add(arc);
                        }
                        r_cont.remove(cj);
                        hasInterconnected=true;
                        i--;
                        j=r_cont.size();
                    }
                }
                else if (debuti.getPoint1().equals(debutj.getPoint1()))
                {
                    if (debuti.canConnectTo(debutj))
                    {
                        // Head meets head: prepending flipped edges one at a time reverses them,
                        // so cj=[a,b] gives [b', a', ...ci].
                        for (I_Edge arc : cj)
                        {
                            arc.reversePoints();
                            ci.add(0, arc);
                        }
                        r_cont.remove(cj);
                        hasInterconnected=true;
                        i--;
                        j=r_cont.size();
                    }
                }
                else if (debuti.getPoint1().equals(finj.getPoint2()))
                {
                    if (debuti.canConnectTo(finj))
                    {
                        // Reversing, then prepending one at a time, keeps cj's order: [a,b] gives
                        // [a, b, ...ci], with no edges flipped.
                        Collections.reverse(cj);
                        for (I_Edge arc : cj)
                            ci.add(0, arc);
                        r_cont.remove(cj);
                        hasInterconnected=true;
                        i--;
                        j=r_cont.size();
                    }
                }

                if (hasInterconnected)
                {
                    j--;
                    continue;
                }
            }
        }
    }
}
