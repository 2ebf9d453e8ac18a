/*
 * Works out which data tree vertices a table spans from the fields chosen for it, and which vertex
 * is the master. create(dataTree, fields) looks up the vertex of each field's entity. With two or
 * more distinct vertices, findMasterVertex climbs from the first vertex in data tree level order
 * toward the root until it reaches a vertex whose subtree holds every one of them; that vertex
 * becomes the master and is added to the spanned vertices. With one vertex it is the master; with
 * none the root is. The constructor keeps only enabled fields in fields and gathers the enabled
 * fields of every spanned vertex into allFields. checkFieldsValidity later drops fields whose
 * vertex has become invalid.
 */
package com.im.ijc.widgets.table;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.im.df.api.capabilities.DFItemStatusCapability;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.dml.Vertices;
import com.im.df.api.util.DIFUtilities;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public final class TableEntityMapping {

    /**
     * A field is enabled when it has no DFItemStatusCapability at all or when that capability
     * reports it enabled.
     */
    private static final Predicate<DFField> ENABLED = new Predicate<DFField>() {
        @Override
        public boolean apply(DFField field) {
            DFItemStatusCapability isc = DIFUtilities.findCapability(field,
                    DFItemStatusCapability.class);
            return isc == null || isc.isEnabled();
        }
    };
    // If more than one vertices is mapped to, then the common ancestor of
    // them is the masterV
    private final DFDataTree.Vertex masterV;
    /**
     * Every vertex the table spans; in the multi-vertex case this includes the master vertex added
     * by create.
     */
    private final ImmutableList<DFDataTree.Vertex> vertices;
    /**
     * The enabled subset of the fields passed in, in their given order.
     */
    private final ImmutableList<DFField> fields;
    /**
     * Enabled fields of all spanned vertices, whether selected or not, built from the vertices
     * rather than from the passed fields.
     */
    private final ImmutableList<DFField> allFields;

    private TableEntityMapping(DFDataTree.Vertex masterV,
            Iterable<? extends DFField> fields) {
        // Single-vertex form: the master vertex is the only spanned vertex.
        this(masterV, Collections.singleton(masterV), fields);
    }

    private TableEntityMapping(DFDataTree.Vertex masterV,
            Iterable<DFDataTree.Vertex> vertices,
            Iterable<? extends DFField> fields) {
        Preconditions.checkNotNull(vertices, "vertices");
        Preconditions.checkNotNull(fields, "fields");
        this.masterV = masterV;
        // Filtering before the copy means disabled fields never appear in getFields, even when the
        // caller passed them.
        this.fields = ImmutableList.copyOf(Iterables.filter(fields, ENABLED));
        this.allFields = collectAllFieldsIn(vertices);
        this.vertices = ImmutableList.copyOf(vertices);
    }

    public DFDataTree.Vertex getMasterVertex() {
        return masterV;
    }

    public Collection<DFDataTree.Vertex> getVertices() {
        return vertices;
    }

    public List<? extends DFField> getFields() {
        return fields;
    }

    public List<? extends DFField> getAllFields() {
        return allFields;
    }

    /**
     * Concatenates the enabled fields of each vertex in iteration order without removing
     * duplicates, so a vertex given twice would add its fields twice.
     */
    public static ImmutableList<DFField> collectAllFieldsIn(
            Iterable<DFDataTree.Vertex> vertices) {
        ImmutableList.Builder<DFField> allFieldsBuilder = ImmutableList
                .builder();
        for (DFDataTree.Vertex v : vertices) {
            allFieldsBuilder.addAll(Iterables.filter(DFFields.forVertex(v),
                    ENABLED));
        }

        return allFieldsBuilder.build();
    }

    public static TableEntityMapping create(DFDataTree dataTree,
            Iterable<? extends DFField> fields) {
        // Collect the vertices of all fields first
        Set<DFDataTree.Vertex> vertices = Sets.newHashSet();

        for (DFField f : fields) {
            DFDataTree.Vertex vertex = DIFUtilities.findEntityInDataTree(
                    dataTree.getRootVertex(), f.getEntity());
            vertices.add(vertex);
        }
        // Example: fields from child entities A and B give the set {A, B}; if their common
        // ancestor is R, the mapping spans {A, B, R} with R as master.
        if (vertices.size() > 1) {
            // When no common ancestor is found, checkNotNull throws a NullPointerException
            // carrying this message and the vertex set.
            DFDataTree.Vertex masterV = Preconditions.checkNotNull(
                    findMasterVertex(vertices),
                    "Problem while finding master vertex for vertices %s.",
                    vertices);
            // The master vertex belongs to the table as well
            vertices.add(masterV);
            return new TableEntityMapping(masterV, vertices, fields);
        } else {
            // With no fields at all, the root vertex becomes the master and the field list is
            // empty.
            if (vertices.isEmpty()) {// No field selected?
                return create(dataTree.getRootVertex(), fields);
            } else {
                // Exactly one distinct vertex: it is the master, and no ancestor search is done.
                return create(vertices.iterator().next(), fields);
            }
        }
    }

    /*
     * Returns the master vertex for given vertices.
     */
    private static DFDataTree.Vertex findMasterVertex(
            Set<DFDataTree.Vertex> vertices) {
        // findMasterVertex is only called with more than one vertex, so the sorted list is never
        // empty and get(0) has an element.
        DFDataTree.Vertex result = null;
        // parents are reached through their incoming edge
        DFDataTree.Vertex candidate = Preconditions.checkNotNull(sortByDataTreeLevel(
                vertices).get(0),
                "Problem while sorting vertices %s in data tree.", vertices);
        // Walks up one parent per step; the root has no incoming edge, so if even the root's
        // subtree misses a vertex the loop ends and null is returned.
        while (candidate != null) {
            if (allVerticesInSubtree(candidate, vertices)) {
                result = candidate;
                break;
            }
            candidate = candidate.getIncomingEdge() == null ? null
                    : candidate.getIncomingEdge().getOrigin();
        }
        return result;
    }

    /**
     * A vertex counts as inside the subtree when a search for its entity starting at master finds
     * something; the first miss returns false.
     */
    private static boolean allVerticesInSubtree(DFDataTree.Vertex master,
            Set<DFDataTree.Vertex> vertices) {
        for (DFDataTree.Vertex vertex : vertices) {
            if (DIFUtilities
                    .findEntityInDataTree(master, vertex.getEntity()) == null) {
                return false;
            }
        }
        return true;
    }

    public static TableEntityMapping create(DFDataTree.Vertex masterV,
            Iterable<? extends DFField> fields) {
        return new TableEntityMapping(masterV, fields);
    }

    /**
     * Drops the fields whose entity belongs to an invalid vertex.
     *
     * @return absent if all fields are valid, otherwise the remaining fields.
     */
    Optional<List<? extends DFField>> checkFieldsValidity() {
        // Works on a mutable copy of the selected fields. For each invalid vertex it removes every
        // field whose entity equals that vertex's entity. Example: fields f1 on A and f2 on B with
        // B invalid yields [f1]; allFields is not checked.
        List<? extends DFField> newFields = Lists.newArrayList(getFields());
        for (final DFDataTree.Vertex v : vertices) {
            if (!v.isValid()) {
                newFields.removeAll(Collections2.filter(newFields,
                        new Predicate<DFField>() {
                            @Override
                            public boolean apply(DFField field) {
                                return v.getEntity().equals(field.getEntity());
                            }
                        }));
            }
        }
        // List equality with the original reports absent when nothing was removed, so callers can
        // tell that no change is needed.
        return newFields.equals(getFields()) ? Optional
                .<List<? extends DFField>>absent() : Optional
                .<List<? extends DFField>>of(newFields);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("masterV", masterV)
                .add("vertices", vertices).add("fields", fields)
                .add("allFields", allFields).toString();
    }

    /**
     * Returns a new sorted copy, using DataTreeLevelComparator rooted at the data tree of the
     * first vertex; empty input gives an empty list.
     */
    private static List<? extends DFDataTree.Vertex> sortByDataTreeLevel(
            Iterable<? extends DFDataTree.Vertex> vsToSort) {
        if (Iterables.isEmpty(vsToSort)) {
            return Collections.emptyList();
        } else {
            DFDataTree.Vertex rootVertex = Iterables
                    .getFirst(vsToSort, null).getDataTree().getRootVertex();
            List<DFDataTree.Vertex> vertices = Lists.newArrayList(vsToSort);
            Vertices.DataTreeLevelComparator dtlComp = new Vertices.DataTreeLevelComparator(
                    rootVertex);
            Collections.sort(vertices, dtlComp);
            return vertices;
        }
    }

}
