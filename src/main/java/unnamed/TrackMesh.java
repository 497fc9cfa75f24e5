/*
 * Builds the road surface and side walls of a closed track as M3G meshes, plus the models placed
 * along it, from cached blobs. load reads two spline curves with per-point weights, a list of
 * model placements and a closed control polygon, which it expands into edge and outer points
 * quantized to shorts with one shared scale and bias. buildStrips turns that data into
 * triangle-strip meshes a few strips per call, and attachAppearances copies the placed models;
 * both add their nodes under the root that getRoot returns. load must succeed first, strips are
 * built in order because the last borrows from the first, and release drops the meshes and curves.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.util.Vector;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

// track mesh container

public final class TrackMesh {
    // two spline curves, sampled 10 times per segment
    public WeightedVector[][] curves;

    private Group root;                            // owned subtree
    private Group[] stripGroups;                   // per-strip groups
    private Mesh[] centerMeshes;                   // center strips
    private Mesh[] leftMeshes;                     // left wall strips
    private Mesh[] rightMeshes;                    // right wall strips

    /**
     * Stays -1 until load reaches its end, so getRoot returns null before a successful load;
     * afterwards it holds the blob id the track polygon was read from.
     */
    private long trackId = -1;                    // loaded track id
    /**
     * The first half holds the edge points written by loadTrackPoints, two per sample straddling
     * the sampled centre line; load fills the second half with the outer point beyond each edge
     * point, and normalizePoints later shifts the whole array in place.
     */
    private float[] trackPoints;                  // track geometry points
    /**
     * Total point count divided by 122, set in load; it is -1 while loadTrackPoints runs and stays
     * -1 if that step fails.
     */
    private int stripCount;                       // total strip segments
    private int currentSegment;                   // next segment to build (for incremental loader)

    /**
     * Each row holds one strip as x, y, z shorts, six per vertex pair, followed by one extra pair
     * that joins it to the next strip; once buildStrips is done, each pair spans from outer point
     * to outer point.
     */
    private short[][] positions;                  // per-strip positions
    private short[][] leftPositions;              // left outer edge positions
    private short[][] rightPositions;             // right outer edge positions
    private short[][] leftWallPositions;          // left wall positions
    private short[][] rightWallPositions;         // right wall positions
    /**
     * Multiplier that maps shifted trackPoints coordinates to short values; inverseScale undoes it
     * as the position scale given to each VertexBuffer.
     */
    private float scale;                           // position scale
    private float inverseScale;                    // inverse scale
    /**
     * Shorts per strip, three per vertex; stepCount is kept even so the arrays split into whole
     * vertex pairs. buildStrips overwrites both with the last-strip values when it reaches the
     * final strip.
     */
    private int stripLength;                      // coordinates per strip
    private int stepCount;                        // vertices per strip
    /**
     * The final strip's length, which absorbs the points the regular strips leave over so that the
     * last strip ends exactly at normalOffset.
     */
    private int lastStripLength;                  // last partial strip length
    private int lastStepCount;                    // last partial vertex count
    /**
     * Index in trackPoints where the outer points begin; the outer point for the edge point at
     * index k sits at normalOffset + k.
     */
    private int normalOffset;                     // start of the second half of trackPoints

    /**
     * Bias passed to setPositions together with inverseScale; it equals the half extents
     * normalizePoints subtracted, so rendered positions come back to unshifted coordinates.
     */
    private float[] offset;                       // position bias for dequantization

    /**
     * Set in load to 20 world units times scale, truncated to a short; added to the y of one
     * vertex in each wall pair.
     */
    private float wallHeight;                     // wall height in quantized units
    /**
     * Texture v value carried from pair to pair and from one strip to the next, so the road
     * texture continues across strip boundaries.
     */
    private short uvRow;                          // running texture v coordinate

    /**
     * One child group per placement, holding its transform and, as user ID, the zero-based part
     * number; attachAppearances walks it to create the actual models.
     */
    private Group pathGroup;                      // placements of the track's models

    private Appearance stripAppearance;           // shared appearance for strips

    // raised track edge points
    public Vector3[] outlinePoints;
    /**
     * Built only when Globals.settings[2] is above zero; null otherwise and after release.
     */
    public Mesh outlineMesh;

    public float startAngle;
    public Vector3 endPoint;
    public Vector3 sideVector;
    public Vector3 tangent;


    /**
     * Indexed by the zero-based part number that loadPath stores as each placement's user ID;
     * attachAppearances copies the group with the id found at that index.
     */
    public static long[] modelIds = { 542259849828015L, 544995744919088L, 546322890737073L,
                    547650036555058L, 0L, 549080262511668L, 551313646429109L, 553035929238326L,
                    554569233486519L, 0L, 556209932234574L, 558310172165839L, 559714627395152L,
                    562046795560401L, 563743308565842L, 565581555492051L, 568210076400724L,
                    569953834046421L, 0L, 571302475018348L, 0L, 573299636658030L, 577104978605807L,
                    578530908671600L, 579965428671985L, 581399948672370L, 583143706318067L,
                    585261126118516L, 0L, 0L, 587417221865612L, 0L, 0L, 0L, 591338530700944L, 0L,
                    0L, 594692902929683L, 0L, 0L, 0L, 596831819731116L, 0L, 598382304772014L, 0L,
                    0L, 0L, 0L, 599709454284083L, 0L, 603162629231050L, 0L };

    /**
     * Indexed like modelIds; attachAppearances gives a placement's street mesh the second street
     * appearance when the entry is 99 and the first one for any other value.
     */
    public static int[] stripFlags = { 99, 99, 99, 100, 99, 99, 99, 99, 100, 99, 100, 99, 99, 99,
                    99, 99, 99, 99, 99, 99, 99, 99, 100, 100, 100, 99, 99, 99, 99, 99, 100, 99, 100,
                    99, 99, 99, 99, 99, 99, 99, 99, 100, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99 };

    /**
     * Leaves both curve slots null; loadCurve fills them during load and release clears them
     * again.
     */
    public TrackMesh() {
        curves = new WeightedVector[2][];
        new Vector3();
    }

    /**
     * Finds the per-axis minimum and maximum, shifts every point by half that axis's extent,
     * writes those halves to offset and returns the factor that maps the largest magnitude to
     * 16383. Example: x values -100 and 300 give a half extent of 200 and shifted values -300 and
     * 100; the extent used is the larger of 100 and 300, so the factor is 16383 / 300, about 54.6.
     * Dequantizing with the inverse factor and bias 200 returns -100 and 300.
     */
    private static float normalizePoints(float[] points, float[] offset) {
        float minX = 1000.0f;
        float minY = 1000.0f;
        float minZ = 1000.0f;
        float maxX = -1000.0f;
        float maxY = -1000.0f;
        float maxZ = -1000.0f;

        for (int i = 0; i < points.length; i += 3) {
            if (points[i] < minX) {
                minX = points[i];
            } else if (points[i] > maxX) {
                maxX = points[i];
            }

            if (points[i + 1] < minY) {
                minY = points[i + 1];
            } else if (points[i + 1] > maxY) {
                maxY = points[i + 1];
            }

            if (points[i + 2] < minZ) {
                minZ = points[i + 2];
            } else if (points[i + 2] > maxZ) {
                maxZ = points[i + 2];
            }
        }

        float halfX = (maxX - minX) / 2.0f;
        float halfY = (maxY - minY) / 2.0f;
        float halfZ = (maxZ - minZ) / 2.0f;

        for (int i = 0; i < points.length; i += 3) {
            points[i] = points[i] - halfX;
            points[i + 1] = points[i + 1] - halfY;
            points[i + 2] = points[i + 2] - halfZ;
        }

        offset[0] = halfX;
        offset[1] = halfY;
        offset[2] = halfZ;

        // The extent per axis compares the magnitudes of the minimum and maximum found before the
        // shift, not of the shifted values.
        float absMinX = -minX;
        if (absMinX > maxX) {
            maxX = absMinX;
        }
        float absMinY = -minY;
        if (absMinY > maxY) {
            maxY = absMinY;
        }
        float absMinZ = -minZ;
        if (absMinZ > maxZ) {
            maxZ = absMinZ;
        }

        float maxExtent = maxX;
        if (maxY > maxX) {
            maxExtent = maxY;
        }
        if (maxZ > maxExtent) {
            maxExtent = maxZ;
        }

        return 16383.0f / maxExtent;
    }

    /**
     * Evaluates a cubic Hermite segment from q at alpha 0 to r at alpha 1, whose end tangents are
     * half of r − p and half of s − q, the Catmull-Rom form, so four consecutive control points
     * give a curve through the middle two. The inputs are copied before scaling, so the caller's
     * vectors are left unchanged. Example: at alpha 0.5 the four weights are 0.5, 0.5, 0.125 and
     * −0.125.
     */
    public static final Vector3 hermite(Vector3 p, Vector3 q, Vector3 r, Vector3 s, float alpha) {
        Vector3 result = new Vector3();
        double t2 = alpha * alpha;
        double t3 = t2 * alpha;

        float f1 = (float) (2.0 * t3 - 3.0 * t2 + 1.0);
        float f2 = (float) (-2.0 * t3 + 3.0 * t2);
        float f3 = (float) (t3 - 2.0 * t2 + alpha);
        float f4 = (float) (t3 - t2);

        Vector3 p0 = new Vector3(p.x, p.y, p.z);
        Vector3 p1 = new Vector3(q.x, q.y, q.z);
        Vector3 p2 = new Vector3(r.x, r.y, r.z);
        Vector3 p3 = new Vector3(s.x, s.y, s.z);

        Vector3 tan1 = new Vector3(0.5f * (p2.x - p0.x), 0.5f * (p2.y - p0.y),
                        0.5f * (p2.z - p0.z));
        Vector3 tan2 = new Vector3(0.5f * (p3.x - p1.x), 0.5f * (p3.y - p1.y),
                        0.5f * (p3.z - p1.z));

        p1.scale(f1);
        p2.scale(f2);
        tan1.scale(f3);
        tan2.scale(f4);

        Vector3.sumTo(result, p1, p2);
        Vector3.sumTo(result, result, tan1);
        Vector3.sumTo(result, result, tan2);

        return result;
    }

    // load spline weights for curve
    private boolean loadWeights(int curveIdx, long weightId) {
        // Reads (index, weight) float pairs until the stream runs out and stores weight × 0.447 on
        // sample index × 10, the sample that lies exactly on that control point because hermite
        // returns q at alpha 0. Running out of data is the normal exit and yields true; any other
        // exception, an index beyond the curve's samples included, yields false. loadCurve must
        // have filled the curve first.
        try {
            DataInputStream stream = null;
            ByteSlice slice = Engine.sceneCache.getBlob(weightId);
            stream = new DataInputStream(new ByteArrayInputStream(slice.data, slice.offset, slice.length));

            try {
                while (true) {
                    float idx = stream.readFloat();
                    float weight = stream.readFloat();
                    // The cast binds before the multiply: an index of 3.7 becomes 3 and then
                    // sample 30.
                    curves[curveIdx][(int) idx * 10].weight = weight * 0.447f;
                }
            } catch (EOFException ex) {
                stream.close();
                return true;
            }
        } catch (Exception ex) {
            return false;
        }
    }

    // collect raised edge points along the track
    private void buildOutlinePoints(float[] triGeom) {
        // Walks the outer points in the second half of triGeom, each lifted 5 units in y, collects
        // them in order four at a time, and appends the first two again so the list closes on
        // itself.
        Vector outline = new Vector();
        // Outer points start halfway through the array, at the same normalOffset that load uses.
        int base = triGeom.length / 2;

        Vector3 p0 = new Vector3(triGeom[base], triGeom[base + 1] + 5.0f, triGeom[base + 2]);
        Vector3 p1 = new Vector3(triGeom[base + 3], triGeom[base + 4] + 5.0f, triGeom[base + 5]);
        Vector3 p2 = new Vector3(triGeom[base + 6], triGeom[base + 7] + 5.0f, triGeom[base + 8]);
        Vector3 p3 = new Vector3(triGeom[base + 9], triGeom[base + 10] + 5.0f, triGeom[base + 11]);

        boolean lastPushed = false;
        // Each pass appends the four points held from before and loads the next group starting at
        // i. With twelve floats or fewer after base the loop never runs, outline stays empty, and
        // elementAt(0) below throws.
        for (int i = base + 12; i < triGeom.length; i += 12) {
            Vector3 p4 =
                            new Vector3(triGeom[i], triGeom[i + 1] + 5.0f, triGeom[i + 2]);
            Vector3 p5 =
                            new Vector3(triGeom[i + 3], triGeom[i + 4] + 5.0f,
                                            triGeom[i + 5]);

            Vector3 v0 = new Vector3();
            Vector3.differenceTo(v0, p2, p0);
            Vector3 v1 = new Vector3();
            Vector3.differenceTo(v1, p4, p2);

            v0.normalize();
            v1.normalize();

            float dot = Vector3.dot(v0, v1);
            Math.toDegrees(Trigonometry.acos(dot));

            outline.addElement(p0);
            outline.addElement(p1);
            outline.addElement(p2);
            outline.addElement(p3);

            p0 = new Vector3(triGeom[i], triGeom[i + 1] + 5.0f, triGeom[i + 2]);
            p1 = new Vector3(triGeom[i + 3], triGeom[i + 4] + 5.0f, triGeom[i + 5]);

            // When the pair at i is the last data, that pair is appended together with the first
            // two points to close the loop, and the flag stops a second closing after the loop.
            if (i + 6 >= triGeom.length) {
                outline.addElement(p0);
                outline.addElement(p1);
                outline.addElement(outline.elementAt(0));
                outline.addElement(outline.elementAt(1));
                lastPushed = true;
            } else {
                p2 = new Vector3(triGeom[i + 6], triGeom[i + 7] + 5.0f,
                                triGeom[i + 8]);
                p3 = new Vector3(triGeom[i + 9], triGeom[i + 10] + 5.0f,
                                triGeom[i + 11]);
            }
        }

        // Reached when the loop ended without taking the closing branch; the closing pair is added
        // here instead.
        if (!lastPushed) {
            Vector3 first = (Vector3) outline.elementAt(0);
            Vector3 second = (Vector3) outline.elementAt(1);
            outline.addElement(first);
            outline.addElement(second);
        }

        outlinePoints = new Vector3[outline.size()];
        outline.copyInto(outlinePoints);
    }

    // instantiate the placed models and assign their appearances
    public final void attachAppearances() {
        // Needs load to have run, since it reads pathGroup and adds to root. For every placement
        // it copies the model at modelIds[userID], gives the copy the placement's transform, and
        // sets the appearance of the mesh found by user ID: 2 is the street, otherwise 4000, 4001
        // and 4002 are tried in that order, each taking a per-track appearance.
        Transform compositeTransform = new Transform();

        SceneCache sc = Engine.sceneCache;
        Appearance seg0 = sc.getAppearance(636409622072762L);
        Appearance seg1 = sc.getAppearance(604597789675947L);
        CompositingMode compMode = new CompositingMode();
        // Fragments with alpha below 0.5 are discarded and the texture replaces the fragment
        // colour; the change is made on the Appearance object the cache returned.
        compMode.setAlphaThreshold(0.5f);
        seg0.setCompositingMode(compMode);
        seg0.getTexture(0).setBlending(Texture2D.FUNC_REPLACE);

        int sceneIndex = Globals.session.currentTrack;
        // Columns 9, 10 and 11 of the current track's row hold the appearance ids for the meshes
        // with user IDs 4000, 4001 and 4002.
        Appearance embBrake = sc.getAppearance(GameScene.sceneTable[sceneIndex][9]);
        Appearance embVertex = sc.getAppearance(GameScene.sceneTable[sceneIndex][10]);
        Appearance colourBlend = sc.getAppearance(GameScene.sceneTable[sceneIndex][11]);

        int childIndex = 0;
        while (childIndex < pathGroup.getChildCount()) {
            Group sourceGroup = (Group) pathGroup.getChild(childIndex);
            // getCompositeTransform yields the placement group's own translation and rotations as
            // loadPath set them, which then become the copied model's transform.
            sourceGroup.getCompositeTransform(compositeTransform);

            int partIndex = sourceGroup.getUserID();
            Node model = Engine.sceneCache.copyGroup(
                            modelIds[partIndex], 1);
            model.setTransform(compositeTransform);

            int strip;
            Mesh mesh;
            // The checks are exclusive: a model with a street mesh never has a 4000–4002 mesh
            // reassigned, and a found object that is not a Mesh makes the cast throw
            // ClassCastException, which nothing here catches.
            Object3D streetStrip = model.find(2);
            if (streetStrip != null) {
                mesh = (Mesh) streetStrip;
                strip = stripFlags[partIndex];
                mesh.setAppearance(0,
                                strip == 99 ? seg1 : seg0);
            } else {
                Object3D emb = model.find(4000);
                if (emb != null) {
                    mesh = (Mesh) emb;
                    mesh.setAppearance(0, embBrake);
                } else {
                    emb = model.find(4001);
                    if (emb != null) {
                        mesh = (Mesh) emb;
                        mesh.setAppearance(0, embVertex);
                    } else {
                        emb = model.find(4002);
                        if (emb != null) {
                            mesh = (Mesh) emb;
                            mesh.setAppearance(0, colourBlend);
                        }
                    }
                }
            }

            root.addChild(model);
            childIndex++;
        }
    }

    // load path as group of transformed models
    private boolean loadPath(long pathId) {
        // Each placement is seven big-endian floats, 28 bytes: a one-based part number, an x, y, z
        // translation and rotations in degrees about x, then y, then z. Any exception returns
        // false and leaves pathGroup partly filled.
        try {
            ByteSlice bs = Engine.sceneCache.getBlob(pathId);

            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
                            bs.data, bs.offset, bs.length));
            // Integer division drops a trailing partial record: a 60-byte blob gives 60 / 4 / 7 =
            // 2 placements.
            int numParts = bs.length / 4 / 7;
            pathGroup = new Group();

            for (int i = 0; i < numParts; i++) {
                // Stored zero-based so it indexes modelIds and stripFlags directly; a part number
                // of 1 becomes 0.
                int partIndex = (int) dis.readFloat() - 1;


                Group partGroup = new Group();
                partGroup.setUserID(partIndex);

                // postRotate multiplies on the right, so the orientation is Rx × Ry × Rz and a
                // vertex is rotated about z first, then y, then x, and finally translated.
                partGroup.translate(dis.readFloat(), dis.readFloat(), dis.readFloat());
                partGroup.postRotate(dis.readFloat(), 1.0f, 0.0f, 0.0f);
                partGroup.postRotate(dis.readFloat(), 0.0f, 1.0f, 0.0f);
                partGroup.postRotate(dis.readFloat(), 0.0f, 0.0f, 1.0f);

                pathGroup.addChild(partGroup);
            }

            dis.close();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    // load one curve: reads vertex stream, constructs Hermite sampled curve
    private boolean loadCurve(int curveIndex, long curveId) {
        // Reads the control points as float triples and samples a Catmull-Rom curve through them
        // ten times per segment into curves[curveIndex]. Segment k uses points k − 1 to k + 2 with
        // wrap-around, so sample k × 10 lies on point k. Fewer than three points make an index run
        // past the array, which the catch turns into false.
        try {
            ByteSlice slice = Engine.sceneCache.getBlob(curveId);

            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(slice.data, slice.offset, slice.length));
            Vector3[] points = new Vector3[slice.length / 12];

            int pointIndex = 0;
            while (pointIndex < points.length) {
                points[pointIndex] = new Vector3(stream.readFloat(), stream.readFloat(), stream.readFloat());
                pointIndex++;
            }

            // a closed curve repeats its first point at the end
            boolean closed = points[0].x == points[points.length - 1].x
                            && points[0].y == points[points.length - 1].y
                            && points[0].z == points[points.length - 1].z;

            // A closed curve does not start a segment at its repeated last point: six points with
            // the first equal to the last give five segments and 50 samples, while an open curve
            // of six points gives six segments and 60 samples, its last segment wrapping back to
            // point 0.
            int segCount = closed ? points.length - 1 : points.length;

            curves[curveIndex] = new WeightedVector[segCount * 10];
            // prevSeg starts on the last point so the first segment's incoming tangent uses the
            // wrap-around neighbour; the other three start unwrapped, which assumes at least three
            // points.
            int prevSeg = points.length - 1;
            int curSeg = 0;
            int nextSeg = 1;
            int nextNextSeg = 2;
            float alpha = 0.0f;

            int sample = 0;
            while (sample < curves[curveIndex].length) {
                curves[curveIndex][sample] = new WeightedVector(hermite(
                                points[prevSeg],
                                points[curSeg], points[nextSeg], points[nextNextSeg],
                                alpha));

                // Ten float steps of 0.1f sum to just over 1.0, so the reset comes after the tenth
                // sample and each segment gets t = 0, 0.1, … 0.9.
                alpha += 0.1f;
                if (alpha >= 1.0f) {
                    alpha = 0.0f;
                    // All four indices advance by one and wrap to 0 at points.length, keeping them
                    // consecutive around the loop.
                    if (prevSeg == points.length - 1) {
                        prevSeg = 0;
                    } else {
                        prevSeg++;
                    }

                    curSeg = prevSeg + 1;
                    if (curSeg == points.length) {
                        curSeg = 0;
                    }

                    nextSeg = curSeg + 1;
                    if (nextSeg == points.length) {
                        nextSeg = 0;
                    }

                    nextNextSeg = nextSeg + 1;
                    if (nextNextSeg == points.length) {
                        nextNextSeg = 0;
                    }
                }
                sample++;
            }

            stream.close();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    // build flat 2D outline mesh from the track points
    private void buildOutlineMesh(float[] triGeom) {
        // Projects the points onto a flat plane, dividing by 1000 and turning world z into
        // negative y, quantizes them and wraps them in one triangle strip through every vertex in
        // array order with a default Appearance. Example: (2000, 50, 3000) becomes (2, −3, 0). It
        // works on a copy, so trackPoints is left as it is.
        float[] outlineVerts = new float[triGeom.length / 3 * 3];

        int i;
        // The length is rounded down to a multiple of three so the loop only touches whole points.
        for (i = 0; i < outlineVerts.length / 3 * 3; i += 3) {
            outlineVerts[i] = triGeom[i] / 1000.0f;
            outlineVerts[i + 2] = 0.0f;
            outlineVerts[i + 1] = -(triGeom[i + 2] / 1000.0f);
        }

        float[] outlineOffset = new float[3];
        // The outline gets its own scale and bias, independent of the track's.
        float outlineScale = normalizePoints(outlineVerts, outlineOffset);
        float outlineInvScale = 1.0f / outlineScale;

        short[] shortVerts = new short[outlineVerts.length];
        for (i = 0; i < outlineVerts.length; i++) {
            shortVerts[i] = (short) (outlineVerts[i] * outlineScale);
        }

        VertexBuffer vb = new VertexBuffer();
        // One vertex per three values, stored as 16-bit components; setPositions then applies the
        // inverse scale and the half-extent bias.
        VertexArray va = new VertexArray(outlineVerts.length / 3, 3, 2);
        va.set(0, outlineVerts.length / 3, shortVerts);
        vb.setPositions(va, outlineInvScale, outlineOffset);

        int[] indices = new int[outlineVerts.length / 3];
        for (i = 0; i < indices.length; i++) {
            indices[i] = i;
        }
        int[] stripArray = {indices.length};

        TriangleStripArray strip = new TriangleStripArray(indices, stripArray);

        Appearance appearance = new Appearance();
        Mesh mesh = new Mesh(vb, strip, appearance);
        outlineMesh = mesh;
    }


    // builds track points & outline for a single track
    private float[] loadTrackPoints(long trackId) {
        // Reads the closed control polygon, samples it ten times per segment like loadCurve but
        // always wrapping, and places two edge points 75 units to either side of the samples, at
        // right angles to each step in the x/z plane. It also sets tangent, startAngle, endPoint
        // and sideVector from the join between the last and first samples. Returns an array twice
        // the size the edge points need, or null on any exception.
        try {
            ByteSlice slice = Engine.sceneCache.getBlob(trackId);

            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(slice.data, slice.offset, slice.length));

            Vector3[] cps = new Vector3[slice.length / 12];
            for (int k = 0; k < cps.length; k++) {
                cps[k] = new Vector3(dis.readFloat(), dis.readFloat(), dis.readFloat());
            }

            // Unlike loadCurve there is no check for a repeated last point, so every control point
            // starts a segment: 61 points give 610 samples.
            Vector3[] interp = new Vector3[cps.length * 10];

            Vector3 prev = null;
            int p0 = cps.length - 1;
            int p1 = 0;
            int p2 = p1 + 1;
            int p3 = p2 + 1;
            float t = 0.0f;
            Vector3 current = null;

            int f = 0;
            while (f < interp.length) {
                interp[f] = hermite(cps[p0], cps[p1], cps[p2], cps[p3], t);
                t += 0.1f;

                if (t >= 1.0f) {
                    t = 0.0f;
                    if (p0 == cps.length - 1) {
                        p0 = 0;
                    } else {
                        p0++;
                    }

                    p1 = p0 + 1;
                    if (p1 == cps.length) {
                        p1 = 0;
                    }

                    p2 = p1 + 1;
                    if (p2 == cps.length) {
                        p2 = 0;
                    }

                    p3 = p2 + 1;
                    if (p3 == cps.length) {
                        p3 = 0;
                    }
                }

                f++;
            }

            Vector3[] verts = new Vector3[interp.length * 2];

            int index = 0;
            // prev starts at the last sample so the first step is the wrap from the end of the
            // loop back to its start.
            prev = interp[interp.length - 1];

            while (index < interp.length) {
                current = interp[index];

                Vector3 step = new Vector3();
                Vector3.differenceTo(step, current, prev);

                float side = 75.0f;
                // −x/z is the slope at right angles to the step in the x/z plane. With atan's
                // result between −90° and 90° its cosine is not negative, so flipping side with
                // the sign of step.z keeps the first point of every pair on the same side of the
                // direction of travel.
                double slope = -1.0 / (step.z / step.x);
                double angle = Trigonometry.atan(slope);

                if (step.z < 0.0f) {
                    side = -side;
                }

                // The pair straddles the previous sample, not the current one, so pair 0 sits
                // around the last sample of the loop and each pair is 150 units wide.
                verts[index * 2] = new Vector3(
                                side * (float) Math.cos(angle) + prev.x,
                                prev.y, side * (float) Math.sin(angle) + prev.z);

                verts[index * 2 + 1] = new Vector3(
                                -side * (float) Math.cos(angle) + prev.x,
                                prev.y, -side * (float) Math.sin(angle) + prev.z);


                prev = current;
                index++;
            }

            // Six floats per edge point: the first half takes each point's x, y and z, and the
            // second half stays zero until load writes the outer points there.
            float[] triGeom = new float[verts.length * 6];
            index = 0;

            while (index < verts.length) {
                triGeom[index * 3] = verts[index].x;
                triGeom[index * 3 + 1] = verts[index].y;
                triGeom[index * 3 + 2] = verts[index].z;
                index++;
            }

            dis.close();

            // Direction of travel across the seam, from the last sample to the first.
            tangent = new Vector3();
            Vector3.differenceTo(tangent, interp[0], interp[interp.length - 1]);
            tangent.normalize();

            Vector3 scaled = new Vector3(tangent);
            scaled.scale(50.0f);

            // In degrees: 90 minus the angle Trigonometry.atan2 gives for the tangent's z and x.
            startAngle = -((float) Math.toDegrees(Trigonometry.atan2((double) tangent.z, tangent.x)) - 90.0f);
            // A point 50 units back from the last sample, against the start direction.
            endPoint = new Vector3(interp[interp.length - 1]);
            Vector3.differenceTo(endPoint, endPoint, scaled);

            // Cross product of the start direction with +y, a horizontal vector at right angles to
            // it.
            sideVector = new Vector3();
            Vector3.crossTo(sideVector, tangent, new Vector3(0.0f, 1.0f, 0.0f));

            return triGeom;
        } catch (Exception ex) {
            // Any exception comes back as null, which load reports as -1.
            new StringBuffer().append("error loading track ").append(trackId).toString();
            return null;
        }
    }

    // loads curves, path and track points; returns the strip count or -1
    public final int load(long[] ids) {
        // Returns -1 if a curve, the path, a weight table or the track fails to load. ids[0] is
        // the track, ids[1] the path, ids[3] and ids[4] the curves, ids[6] the strip appearance,
        // and ids[7] and ids[8] the weights.
        root = new Group();

        // A value of 2 switches the strip texture to base-level, linear filtering; any value above
        // zero also enables the flat outline mesh further down.
        if (Globals.settings[2] == 2) {
            stripAppearance = Engine.sceneCache.getAppearance(ids[6]);
            Texture2D streetTex = stripAppearance.getTexture(0);
            streetTex.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_LINEAR);
        } else {
            stripAppearance = Engine.sceneCache.getAppearance(ids[6]);
        }

        // Curves come before their weights because loadWeights writes into the sampled curves. On
        // failure, root and anything loaded earlier stay as they are, and trackId keeps its
        // previous value.
        if (!loadCurve(0, ids[3]) || !loadCurve(1, ids[4]) || !loadPath(ids[1])) {
            return -1;
        }

        if (!loadWeights(0, ids[7]) || !loadWeights(1, ids[8])) {
            return -1;
        }

        // If loading the track fails, stripCount stays -1 and remainingStrips returns a negative
        // number.
        stripCount = -1;
        trackPoints = loadTrackPoints(ids[0]);
        if (trackPoints == null) {
            return -1;
        }

        // Example: 61 control points give 1220 edge points and 7320 floats; 2440 points / 122 = 20
        // strips, normalOffset = 3660 and stepCount = 3660 / 3 / 20 = 61, made even below. Fewer
        // than four control points give zero strips, and the division by stripCount throws
        // ArithmeticException, which nothing here catches.
        stripCount = trackPoints.length / 3 / 122;
        normalOffset = trackPoints.length / 2;
        stepCount = normalOffset / 3 / stripCount;

        // For each edge pair v0, v1 this writes the point half a pair width beyond v0 and the one
        // beyond v1 into the second half at the matching index. Reading differenceTo(out, a, b) as
        // a − b and sumTo as a sum, v0 = (75, 0, 0) and v1 = (−75, 0, 0) give (150, 0, 0) and
        // (−150, 0, 0).
        int i = normalOffset;
        while (i < trackPoints.length) {
            Vector3 v0 = new Vector3(
                            trackPoints[i - normalOffset],
                            trackPoints[i - normalOffset + 1],
                            trackPoints[i - normalOffset + 2]);
            Vector3 v1 = new Vector3(
                            trackPoints[i - normalOffset + 3],
                            trackPoints[i - normalOffset + 4],
                            trackPoints[i - normalOffset + 5]);
            Vector3 v2 = new Vector3();
            Vector3 v3 = new Vector3();
            Vector3 v4 = new Vector3();

            Vector3.differenceTo(v2, v0, v1);
            v2.scale(0.5f);
            Vector3.sumTo(v3, v0, v2);

            trackPoints[i] = v3.x;
            trackPoints[i + 1] = v3.y;
            trackPoints[i + 2] = v3.z;

            Vector3.differenceTo(v2, v1, v0);
            v2.scale(0.5f);
            Vector3.sumTo(v4, v1, v2);

            trackPoints[i + 3] = v4.x;
            trackPoints[i + 4] = v4.y;
            trackPoints[i + 5] = v4.z;

            i += 6;
        }

        // Both outline steps read unshifted coordinates, so they must run before normalizePoints
        // moves trackPoints in place.
        buildOutlinePoints(trackPoints);

        if (Globals.settings[2] > 0) {
            buildOutlineMesh(trackPoints);
        }

        offset = new float[3];
        // From here on trackPoints holds shifted coordinates; buildStrips multiplies them by
        // scale, and the meshes add offset back through setPositions.
        scale = normalizePoints(trackPoints, offset);
        inverseScale = 1.0f / scale;

        // Each vertex pair takes six shorts and buildStrips walks pairs with i += 6, so an odd
        // count gives one vertex to the last strip's remainder: 61 becomes 60 and stripLength 180.
        if (stepCount % 2 > 0) {
            stepCount--;
        }

        stripLength = stepCount * 3;

        // The last strip takes the regular length plus whatever the regular strips leave
        // uncovered: with 20 strips of 180 and normalOffset 3660 it gets 180 + 60 = 240 shorts, 80
        // vertices.
        lastStripLength = stripLength + (normalOffset - stripLength * stripCount);
        lastStepCount = lastStripLength / 3;

        positions = new short[stripCount][];
        leftPositions = new short[stripCount][];
        rightPositions = new short[stripCount][];
        leftWallPositions = new short[stripCount][];
        rightWallPositions = new short[stripCount][];
        stripGroups = new Group[stripCount];
        centerMeshes = new Mesh[stripCount];
        leftMeshes = new Mesh[stripCount];
        rightMeshes = new Mesh[stripCount];

        // Example: a scale of 2.5 gives a wall 50 quantized units high, which dequantizes back to
        // 20 units.
        wallHeight = (short) (20.0f * scale);
        uvRow = 0;

        // Building restarts at strip 0 for the new track.
        currentSegment = 0;
        trackId = ids[0];

        return stripCount;
    }

    // remaining unbuilt segments
    public final int remainingStrips() {
        // Zero once every strip is built; before the first buildStrips call it equals load's
        // return value.
        return stripCount - currentSegment;
    }

    // incrementally build requested number of strips
    public final void buildStrips(int count) {
        // Builds up to count strips from currentSegment on, clamped at stripCount, so the work can
        // be split across calls; each strip becomes a group of three meshes under root, and strip
        // 0 also adds the start-line quad. Needs a successful load, and a new one after release,
        // since release clears the mesh arrays.
        int endSegment = (currentSegment + count >= stripCount) ? stripCount : currentSegment + count;

        while (currentSegment < endSegment) {
            // Every earlier strip used the regular length, so this offset, computed before the
            // last strip replaces stripLength, points at the last strip's first vertex as well.
            int base = currentSegment * stripLength;


            if (currentSegment == stripCount - 1) {
                stepCount = lastStepCount;
                stripLength = lastStripLength;
            }

            // Each array has room for one pair beyond the strip, so neighbouring strips share an
            // edge and the crossing test can read pair i + 6 at the last i.
            positions[currentSegment] = new short[stripLength + 6];
            leftPositions[currentSegment] = new short[stripLength + 6];
            rightPositions[currentSegment] = new short[stripLength + 6];
            leftWallPositions[currentSegment] = new short[stripLength + 6];
            rightWallPositions[currentSegment] = new short[stripLength + 6];

            // Regular strips take the extra pair from the next strip's first pair in trackPoints;
            // the last strip copies pair 0 of strip 0, which must already be built, so strips can
            // only be built in order.
            if (currentSegment < stripCount - 1) {
                positions[currentSegment][stripLength] = (short) (scale * trackPoints[base + stripLength]);
                positions[currentSegment][stripLength + 1] =
                                (short) (scale * trackPoints[base + stripLength + 1]);
                positions[currentSegment][stripLength + 2] =
                                (short) (scale * trackPoints[base + stripLength + 2]);
                positions[currentSegment][stripLength + 3] =
                                (short) (scale * trackPoints[base + stripLength + 3]);
                positions[currentSegment][stripLength + 4] =
                                (short) (scale * trackPoints[base + stripLength + 4]);
                positions[currentSegment][stripLength + 5] =
                                (short) (scale * trackPoints[base + stripLength + 5]);

                leftPositions[currentSegment][stripLength] =
                                (short) (scale * trackPoints[normalOffset + base + stripLength]);
                leftPositions[currentSegment][stripLength + 1] =
                                (short) (scale * trackPoints[normalOffset + base + stripLength
                                                + 1]);
                leftPositions[currentSegment][stripLength + 2] =
                                (short) (scale * trackPoints[normalOffset + base + stripLength
                                                + 2]);
                // A left pair is the outer point followed by its edge point, and a right pair is
                // the other edge point followed by its outer point, so each side strip spans from
                // an edge to its outer point.
                leftPositions[currentSegment][stripLength + 3] = positions[currentSegment][stripLength];
                leftPositions[currentSegment][stripLength + 4] =
                                positions[currentSegment][stripLength + 1];
                leftPositions[currentSegment][stripLength + 5] =
                                positions[currentSegment][stripLength + 2];

                rightPositions[currentSegment][stripLength] =
                                positions[currentSegment][stripLength + 3];
                rightPositions[currentSegment][stripLength + 1] =
                                positions[currentSegment][stripLength + 4];
                rightPositions[currentSegment][stripLength + 2] =
                                positions[currentSegment][stripLength + 5];
                rightPositions[currentSegment][stripLength + 3] =
                                (short) (scale * trackPoints[normalOffset + base
                                                + stripLength + 3]);
                rightPositions[currentSegment][stripLength + 4] =
                                (short) (scale * trackPoints[normalOffset + base + stripLength
                                                + 4]);
                rightPositions[currentSegment][stripLength + 5] =
                                (short) (scale * trackPoints[normalOffset + base + stripLength
                                                + 5]);

                // Wall pairs follow the same pattern as the loop further down, here for the extra
                // pair only.
                leftWallPositions[currentSegment][stripLength] =
                                leftPositions[currentSegment][stripLength];
                leftWallPositions[currentSegment][stripLength + 1] =
                                (short) (leftPositions[currentSegment][stripLength + 1] + wallHeight);
                leftWallPositions[currentSegment][stripLength + 2] =
                                leftPositions[currentSegment][stripLength + 2];
                leftWallPositions[currentSegment][stripLength + 3] =
                                leftPositions[currentSegment][stripLength];
                leftWallPositions[currentSegment][stripLength + 4] =
                                leftPositions[currentSegment][stripLength + 1];
                leftWallPositions[currentSegment][stripLength + 5] =
                                leftPositions[currentSegment][stripLength + 2];

                rightWallPositions[currentSegment][stripLength] =
                                rightPositions[currentSegment][stripLength + 3];
                rightWallPositions[currentSegment][stripLength + 1] =
                                rightPositions[currentSegment][stripLength + 4];
                rightWallPositions[currentSegment][stripLength + 2] =
                                rightPositions[currentSegment][stripLength + 5];
                rightWallPositions[currentSegment][stripLength + 3] =
                                rightPositions[currentSegment][stripLength + 3];
                rightWallPositions[currentSegment][stripLength + 4] =
                                (short) (rightPositions[currentSegment][stripLength + 4] + wallHeight);

                rightWallPositions[currentSegment][stripLength + 5] =
                                rightPositions[currentSegment][stripLength + 5];
            } else {
                // the last strip closes the loop onto the first one
                positions[currentSegment][stripLength] = positions[0][0];
                positions[currentSegment][stripLength + 1] = positions[0][1];
                positions[currentSegment][stripLength + 2] = positions[0][2];
                positions[currentSegment][stripLength + 3] = positions[0][3];
                positions[currentSegment][stripLength + 4] = positions[0][4];
                positions[currentSegment][stripLength + 5] = positions[0][5];

                leftPositions[currentSegment][stripLength] =
                                leftPositions[0][0];
                leftPositions[currentSegment][stripLength + 1] =
                                leftPositions[0][1];
                leftPositions[currentSegment][stripLength + 2] =
                                leftPositions[0][2];
                leftPositions[currentSegment][stripLength + 3] =
                                leftPositions[0][3];
                leftPositions[currentSegment][stripLength + 4] =
                                leftPositions[0][4];
                leftPositions[currentSegment][stripLength + 5] =
                                leftPositions[0][5];

                rightPositions[currentSegment][stripLength] =
                                rightPositions[0][0];
                rightPositions[currentSegment][stripLength + 1] =
                                rightPositions[0][1];
                rightPositions[currentSegment][stripLength + 2] =
                                rightPositions[0][2];
                rightPositions[currentSegment][stripLength + 3] =
                                rightPositions[0][3];
                rightPositions[currentSegment][stripLength + 4] =
                                rightPositions[0][4];
                rightPositions[currentSegment][stripLength + 5] =
                                rightPositions[0][5];

                leftWallPositions[currentSegment][stripLength] =
                                leftWallPositions[0][0];
                leftWallPositions[currentSegment][stripLength + 1] =
                                leftWallPositions[0][1];
                leftWallPositions[currentSegment][stripLength + 2] =
                                leftWallPositions[0][2];
                leftWallPositions[currentSegment][stripLength + 3] =
                                leftWallPositions[0][3];
                leftWallPositions[currentSegment][stripLength + 4] =
                                leftWallPositions[0][4];
                leftWallPositions[currentSegment][stripLength + 5] =
                                leftWallPositions[0][5];

                rightWallPositions[currentSegment][stripLength] =
                                rightWallPositions[0][0];
                rightWallPositions[currentSegment][stripLength + 1] =
                                rightWallPositions[0][1];
                rightWallPositions[currentSegment][stripLength + 2] =
                                rightWallPositions[0][2];
                rightWallPositions[currentSegment][stripLength + 3] =
                                rightWallPositions[0][3];
                rightWallPositions[currentSegment][stripLength + 4] =
                                rightWallPositions[0][4];

                rightWallPositions[currentSegment][stripLength + 5] =
                                rightWallPositions[0][5];
            }

            // Converts every trackPoints float of the strip to a short; at the start of each pair
            // (i % 6 == 0) it builds the whole left pair, and halfway through (i % 6 == 3) the
            // whole right pair.
            int i = 0;
            while (i < stripLength) {
                positions[currentSegment][i] = (short) (scale * trackPoints[base + i]);

                if (i % 6 == 0) {
                    leftPositions[currentSegment][i] =
                                    (short) (scale * trackPoints[normalOffset + base + i]);
                    leftPositions[currentSegment][i + 1] =
                                    (short) (scale * trackPoints[normalOffset + base + i + 1]);
                    leftPositions[currentSegment][i + 2] =
                                    (short) (scale * trackPoints[normalOffset + base + i + 2]);
                    leftPositions[currentSegment][i + 3] = positions[currentSegment][i];
                    leftPositions[currentSegment][i + 4] =
                                    (short) (scale * trackPoints[base + i + 1]);
                    leftPositions[currentSegment][i + 5] =
                                    (short) (scale * trackPoints[base + i + 2]);
                } else if (i % 6 == 3) {
                    // Here i points at the second edge point, so the right pair's first vertex
                    // goes at i − 3 and its outer point at i.
                    rightPositions[currentSegment][i - 3] = positions[currentSegment][i];
                    rightPositions[currentSegment][i - 2] =
                                    (short) (scale * trackPoints[base + i + 1]);
                    rightPositions[currentSegment][i - 1] =
                                    (short) (scale * trackPoints[base + i + 2]);
                    rightPositions[currentSegment][i] =
                                    (short) (scale * trackPoints[normalOffset + base + i]);
                    rightPositions[currentSegment][i + 1] =
                                    (short) (scale * trackPoints[normalOffset + base + i + 1]);
                    rightPositions[currentSegment][i + 2] =
                                    (short) (scale * trackPoints[normalOffset + base + i + 2]);
                }
                i++;
            }

            // where consecutive edge segments cross in the x/z plane, collapse the second onto the first
            for (i = 0; i < stripLength; i += 6) {

                // Runs only when pair i and pair i + 1 have their edge points at the same
                // quantized height; the lines through the two outer-to-edge segments are
                // intersected in x/z by Cramer's rule. Example: segments (0,0)–(10,10) and
                // (0,10)–(10,0) give c0 = 0, c1 = −100, det = −200 and the crossing (5, 5).
                if (leftPositions[currentSegment][i + 4] == leftPositions[currentSegment][i + 10]) {
                    short[] edge = leftPositions[currentSegment];
                    float x0 = edge[i];
                    float z0 = edge[i + 2];
                    float x1 = edge[i + 3];
                    float z1 = edge[i + 5];
                    float x2 = edge[i + 6];
                    float z2 = edge[i + 8];
                    float x3 = edge[i + 9];
                    float z3 = edge[i + 11];
                    float dz0 = z1 - z0;
                    float dx0 = x0 - x1;
                    float c0 = dz0 * x0 + dx0 * z0;
                    float dz1 = z3 - z2;
                    float dx1 = x2 - x3;
                    float c1 = dz1 * x2 + dx1 * z2;
                    // A zero determinant means the lines are parallel, and the test is skipped.
                    float det = dz0 * dx1 - dz1 * dx0;

                    if (det != 0.0F) {
                        float ix = (dx1 * c0 - dx0 * c1) / det;
                        float iz = (dz0 * c1 - dz1 * c0) / det;
                        // The crossing must lie strictly inside both segments' bounding boxes, so
                        // a meeting at an endpoint, or any segment parallel to an axis, never
                        // counts.
                        if (ix > Math.min(x0, x1) && ix < Math.max(x0, x1)
                                        && ix > Math.min(x2, x3) && ix < Math.max(x2, x3)
                                        && iz > Math.min(z0, z1) && iz < Math.max(z0, z1)
                                        && iz > Math.min(z2, z3) && iz < Math.max(z2, z3)) {
                            // Moves pair i + 1's outer point onto pair i's, so the two segments no
                            // longer cross; at the last i this edits the extra pair.
                            leftPositions[currentSegment][i + 6] =
                                            leftPositions[currentSegment][i];
                            leftPositions[currentSegment][i + 7] =
                                            leftPositions[currentSegment][i + 1];
                            leftPositions[currentSegment][i + 8] =
                                            leftPositions[currentSegment][i + 2];
                        }
                    }
                }

                // Same test for the right side, whose pairs run edge point then outer point, so
                // the compared heights sit at i + 1 and i + 7.
                if (rightPositions[currentSegment][i + 1] == rightPositions[currentSegment][i + 7]) {
                    short[] edge = rightPositions[currentSegment];
                    float x0 = edge[i];
                    float z0 = edge[i + 2];
                    float x1 = edge[i + 3];
                    float z1 = edge[i + 5];
                    float x2 = edge[i + 6];
                    float z2 = edge[i + 8];
                    float x3 = edge[i + 9];
                    float z3 = edge[i + 11];
                    float dz0 = z1 - z0;
                    float dx0 = x0 - x1;
                    float c0 = dz0 * x0 + dx0 * z0;
                    float dz1 = z3 - z2;
                    float dx1 = x2 - x3;
                    float c1 = dz1 * x2 + dx1 * z2;
                    float det = dz0 * dx1 - dz1 * dx0;

                    if (det != 0.0F) {
                        float ix = (dx1 * c0 - dx0 * c1) / det;
                        float iz = (dz0 * c1 - dz1 * c0) / det;
                        if (ix > Math.min(x0, x1) && ix < Math.max(x0, x1)
                                        && ix > Math.min(x2, x3) && ix < Math.max(x2, x3)
                                        && iz > Math.min(z0, z1) && iz < Math.max(z0, z1)
                                        && iz > Math.min(z2, z3) && iz < Math.max(z2, z3)) {
                            rightPositions[currentSegment][i + 6] =
                                            rightPositions[currentSegment][i];
                            rightPositions[currentSegment][i + 7] =
                                            rightPositions[currentSegment][i + 1];
                            rightPositions[currentSegment][i + 8] =
                                            rightPositions[currentSegment][i + 2];
                        }
                    }
                }
            }

            // The wall arrays hold positions, not texture coordinates. Both vertices of a pair sit
            // at the outer point, and one is raised by wallHeight: the first on the left wall, the
            // second on the right. The road strip is then widened to run from outer point to outer
            // point.
            i = 0;
            while (i < stripLength) {
                leftWallPositions[currentSegment][i] =
                                leftPositions[currentSegment][i];
                leftWallPositions[currentSegment][i + 1] =
                                (short) (leftPositions[currentSegment][i + 1] + wallHeight);
                leftWallPositions[currentSegment][i + 2] =
                                leftPositions[currentSegment][i + 2];
                leftWallPositions[currentSegment][i + 3] =
                                leftPositions[currentSegment][i];
                leftWallPositions[currentSegment][i + 4] =
                                leftPositions[currentSegment][i + 1];
                leftWallPositions[currentSegment][i + 5] =
                                leftPositions[currentSegment][i + 2];
                rightWallPositions[currentSegment][i] =
                                rightPositions[currentSegment][i + 3];
                rightWallPositions[currentSegment][i + 1] =
                                rightPositions[currentSegment][i + 4];
                rightWallPositions[currentSegment][i + 2] =
                                rightPositions[currentSegment][i + 5];
                rightWallPositions[currentSegment][i + 3] =
                                rightPositions[currentSegment][i + 3];
                rightWallPositions[currentSegment][i + 4] =
                                (short) (rightPositions[currentSegment][i + 4] + wallHeight);
                rightWallPositions[currentSegment][i + 5] =
                                rightPositions[currentSegment][i + 5];
                // positions is overwritten pair by pair with the two outer points, so the centre
                // mesh runs from outer point to outer point and covers the full width between the
                // walls.
                positions[currentSegment][i] = leftPositions[currentSegment][i];
                positions[currentSegment][i + 1] = leftPositions[currentSegment][i + 1];
                positions[currentSegment][i + 2] = leftPositions[currentSegment][i + 2];
                positions[currentSegment][i + 3] = rightPositions[currentSegment][i + 3];
                positions[currentSegment][i + 4] = rightPositions[currentSegment][i + 4];
                positions[currentSegment][i + 5] = rightPositions[currentSegment][i + 5];
                i += 6;
            }

            // The loop exits with i at stripLength, so these lines widen the extra pair the same
            // way.
            positions[currentSegment][i] = leftPositions[currentSegment][i];
            positions[currentSegment][i + 1] = leftPositions[currentSegment][i + 1];
            positions[currentSegment][i + 2] = leftPositions[currentSegment][i + 2];
            positions[currentSegment][i + 3] = rightPositions[currentSegment][i + 3];
            positions[currentSegment][i + 4] = rightPositions[currentSegment][i + 4];
            positions[currentSegment][i + 5] = rightPositions[currentSegment][i + 5];

            VertexBuffer vb = new VertexBuffer();
            // stepCount + 2 vertices of three 16-bit components each: the strip's own vertices
            // plus the extra pair.
            VertexArray va = new VertexArray(stepCount + 2, 3, 2);
            va.set(0, stepCount + 2, positions[currentSegment]);
            vb.setPositions(va, inverseScale, offset);
            short[] texCenter = new short[(stepCount + 2) * 2];
            short[] texLeft = new short[(stepCount + 2) * 2];
            short[] texRight = new short[(stepCount + 2) * 2];
            // v wraps only at the start of a strip, 40 becoming 9, and keeps climbing within the
            // strip.
            if (uvRow > 31) {
                uvRow = (short) (uvRow % 31);
            }
            // Each pass writes one vertex pair, two shorts per vertex, so i counts vertices and i
            // * 2 is the pair's offset. u is 0/16 for the left wall, 16/80 for the road and 80/96
            // for the right wall; with the 0.007874016 scale these become about 0, 0.126, 0.630
            // and 0.756.
            for (i = 0; i < stepCount + 2; i += 2) {
                texLeft[i * 2] = 0;
                texLeft[i * 2 + 1] = uvRow;

                texLeft[i * 2 + 2] = 16;
                texLeft[i * 2 + 3] = uvRow;

                texCenter[i * 2] = 16;
                texCenter[i * 2 + 1] = uvRow;

                texCenter[i * 2 + 2] = 80;
                texCenter[i * 2 + 3] = uvRow;

                texRight[i * 2] = 80;
                texRight[i * 2 + 1] = uvRow;

                texRight[i * 2 + 2] = 96;
                texRight[i * 2 + 3] = uvRow;
                // The extra pair at i = stepCount gets coordinates but no advance, since the spans
                // below would read past the end of positions.
                if (i > stepCount - 1) {
                    break;
                }

                // advance v by the average length of both strip edges
                Vector3 leftStart = new Vector3(positions[currentSegment][i * 3],
                                positions[currentSegment][i * 3 + 1],
                                positions[currentSegment][i * 3 + 2]);
                Vector3 rightStart = new Vector3(positions[currentSegment][i * 3 + 3],
                                positions[currentSegment][i * 3 + 4],
                                positions[currentSegment][i * 3 + 5]);
                Vector3 leftEnd = new Vector3(positions[currentSegment][i * 3 + 6],
                                positions[currentSegment][i * 3 + 7],
                                positions[currentSegment][i * 3 + 8]);
                Vector3 rightEnd = new Vector3(positions[currentSegment][i * 3 + 9],
                                positions[currentSegment][i * 3 + 10],
                                positions[currentSegment][i * 3 + 11]);


                Vector3 leftSpan = new Vector3();
                Vector3 rightSpan = new Vector3();

                Vector3.differenceTo(leftSpan, leftEnd, leftStart);
                Vector3.differenceTo(rightSpan, rightEnd, rightStart);

                // Lengths are in quantized units, so the v step depends on scale: spans of 100 and
                // 140 add (100 + 140) / 10 = 24 to uvRow, with any fraction dropped.
                float totalv = (leftSpan.length() + rightSpan.length()) / 10.0f;
                uvRow = (short) (uvRow + (short) totalv);
            }
            VertexArray texArray = new VertexArray(stepCount + 2, 2, 2);
            texArray.set(0, stepCount + 2, texCenter);
            // The 0.007874016 scale and null bias turn the short u and v values into texture
            // coordinates; all three meshes use the same scale.
            vb.setTexCoords(0, texArray, 0.007874016f , null);
            // One index list serves all three strips because each vertex array holds the same
            // stepCount + 2 vertices in the same order.
            int[] indices = new int[stepCount + 2];
            for (i = 0; i < indices.length; i++) {
                indices[i] = i;
            }
            TriangleStripArray strip = new TriangleStripArray(indices, new int[] { stepCount + 2 });

            // All three meshes share stripAppearance; each picks its own band of the texture
            // through its u values.
            Mesh m = new Mesh(vb, strip, stripAppearance);
            centerMeshes[currentSegment] = m;
            VertexBuffer vbLeft = new VertexBuffer();
            VertexArray vaLeft = new VertexArray(stepCount + 2, 3, 2);
            vaLeft.set(0, stepCount + 2, leftWallPositions[currentSegment]);
            vbLeft.setPositions(vaLeft, inverseScale, offset);
            VertexArray vaLeftTex = new VertexArray(stepCount + 2, 2, 2);
            vaLeftTex.set(0, stepCount + 2, texLeft);

            vbLeft.setTexCoords(0, vaLeftTex, 0.007874016f , null);

            TriangleStripArray aLeft = new TriangleStripArray(indices, new int[] { stepCount + 2 });

            m = new Mesh(vbLeft, aLeft, stripAppearance);
            leftMeshes[currentSegment] = m;
            VertexBuffer vbRight = new VertexBuffer();
            VertexArray vaRight = new VertexArray(stepCount + 2, 3, 2);
            vaRight.set(0, stepCount + 2, rightWallPositions[currentSegment]);
            vbRight.setPositions(vaRight, inverseScale, offset);
            VertexArray vaRightTex = new VertexArray(stepCount + 2, 2, 2);
            vaRightTex.set(0, stepCount + 2, texRight);
            vbRight.setTexCoords(0, vaRightTex, 0.007874016f , null);

            TriangleStripArray aRight = new TriangleStripArray(indices, new int[] { stepCount + 2 });

            m = new Mesh(vbRight, aRight, stripAppearance);
            rightMeshes[currentSegment] = m;
            stripGroups[currentSegment] = new Group();

            stripGroups[currentSegment].addChild(centerMeshes[currentSegment]);
            stripGroups[currentSegment].addChild(leftMeshes[currentSegment]);
            stripGroups[currentSegment].addChild(rightMeshes[currentSegment]);

            root.addChild(stripGroups[currentSegment]);

            // Strip 0 also gets a four-vertex quad across the start: the first edge pair lifted 1
            // unit, and the same pair moved 5 units along the line through the first points of
            // pairs 0 and 1.
            if (currentSegment == 0) {
                // start line quad, slightly raised and depth-offset
                Vector3 ahead = new Vector3(trackPoints[6], trackPoints[7], trackPoints[8]);
                Vector3 start = new Vector3(trackPoints[0], trackPoints[1], trackPoints[2]);
                Vector3 direction = new Vector3();

                Vector3.differenceTo(direction, ahead, start);
                direction.normalize();
                direction.scale(5.0f);

                short[] markerPositions = new short[12];
                markerPositions[0] = (short) (scale * trackPoints[0]);
                markerPositions[1] = (short) (scale * (trackPoints[1] + 1.0f));
                markerPositions[2] = (short) (scale * trackPoints[2]);

                markerPositions[3] = (short) (scale * trackPoints[3]);
                markerPositions[4] = (short) (scale * (trackPoints[4] + 1.0f));
                markerPositions[5] = (short) (scale * trackPoints[5]);

                markerPositions[6] = (short) (scale * (trackPoints[0] + direction.x));
                markerPositions[7] = (short) (scale * (trackPoints[1] + direction.y + 1.0f));
                markerPositions[8] = (short) (scale * (trackPoints[2] + direction.z));

                markerPositions[9] = (short) (scale * (trackPoints[3] + direction.x));
                markerPositions[10] = (short) (scale * (trackPoints[4] + direction.y + 1.0f));
                markerPositions[11] = (short) (scale * (trackPoints[5] + direction.z));

                VertexArray markerArray = new VertexArray(4, 3, 2);
                markerArray.set(0, 4, markerPositions);

                vb = new VertexBuffer();
                // Passing null leaves texture unit 0 of the quad without coordinates.
                vb.setTexCoords(0, null, inverseScale, offset);
                vb.setPositions(markerArray, inverseScale, offset);

                // Implicit indices 0 to 3 form the two triangles of the quad.
                strip = new TriangleStripArray(0, new int[] { 4 });

                Appearance ap = new Appearance();
                CompositingMode cm = new CompositingMode();
                // A negative depth offset draws the quad in front of the road it lies just above,
                // so the two surfaces do not fight in the depth test.
                cm.setDepthOffset(-10.0f, -10.0f);
                ap.setCompositingMode(cm);

                m = new Mesh(vb, strip, ap);
                root.addChild(m);
            }

            // Advancing here makes a later call resume at the next unbuilt strip.
            currentSegment++;
        }
    }

    /**
     * Null until a load has completed and after release; otherwise the group holding every strip
     * and every copied model.
     */
    public final Group getRoot() {
        if (trackId == -1L || root == null) {
            return null;
        }
        return root;
    }

    /**
     * Detaches root from Globals.sceneRoot and drops the references to the meshes, groups, outline
     * data and both curves; the position arrays and trackPoints remain, but buildStrips and
     * attachAppearances need a new load first.
     */
    public final void release() {
        if (root != null) {
            Globals.sceneRoot.removeChild(root);
            root = null;
        }

        stripGroups = null;
        centerMeshes = null;
        leftMeshes = null;
        rightMeshes = null;
        outlinePoints = null;
        outlineMesh = null;
        pathGroup = null;
        for (int i = 0; i < 2; i++) {
            curves[i] = null;
        }
    }
}
