/*
 * Holds one outline column's settings on top of a forms-model TreeTableColumn. Title, width,
 * visibility and the aggregate-function id are read and written straight through to that column.
 * The resolved field, the cell renderer and the resolved aggregate function are kept in this
 * object. The field reference is written back to the column on every setField, but the renderer
 * reaches the column only when toFormsModel is called, so call it before handing the column on.
 */
package com.im.ijc.widgets.outline;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;
import com.chemaxon.ijc.form.api.TreeTableColumn;
import com.chemaxon.ijc.form.api.renderers.Renderer;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.friend.commons.DFFieldsUtils;
import com.im.ijc.core.api.renderers.RenderersRegistry;
import com.im.ijc.widgets.outline.datamodel.AggregateFunction;
import com.im.ijc.widgets.outline.datamodel.AggregateFunctions;

import javax.swing.table.TableCellRenderer;

/**
 * Single column settings for outline. Wraps a {@link TreeTableColumn} and
 * provides convenient methods to access its properties.
 *
 */
public final class OutlineColumnSettings {

    //~ Instance fields --------------------------------------------------------

    private final TreeTableColumn faColumn;
    /**
     * Null until a field is set or resolved from the schema, so getField and TO_FIELD can return
     * null.
     */
    private DFField field;
    private TableCellRenderer renderer;
    /**
     * Lazily resolved cache of the column's aggregate-function id; reset to null whenever the id
     * changes.
     */
    private AggregateFunction<?> aggregateFunctionImpl;

    //~ Constructors -----------------------------------------------------------

    /**
     * Copy constructor
     *
     * @param old
     */
    public OutlineColumnSettings(OutlineColumnSettings old) {
        // Order matters: setField picks a registry default renderer while renderer is still null,
        // and setRenderer then overwrites it with the old renderer, even a null one. The old
        // settings must have a field, or setField's null check throws.
        this();
        setField(old.getField());
        setTitle(old.getTitle());
        setRenderer(old.getRenderer());
        setVisible(old.isVisible());
        setWidth(old.getWidth());
        setAggregateFunction(old.getAggregateFunction());
    }

    /**
     * Creates settings backed by a new empty column.
     */
    public OutlineColumnSettings() {
        faColumn = new TreeTableColumn();
    }

    /**
     * Creates settings backed by the given column; its field is resolved in
     * the schema when present.
     *
     * @param fmColumn column definition from the forms model.
     * @param schema schema used to resolve the column's field.
     */
    public OutlineColumnSettings(TreeTableColumn fmColumn, DFSchema schema) {
        faColumn = fmColumn;

        // If the field cannot be found in the schema, it stays null and no default renderer is
        // picked.
        Optional<DFField> dfField = DFFieldsUtils.getDFField(fmColumn.getField(), schema);
        if (dfField.isPresent()) {
            setField(dfField.get());
        }
    }

    public String getAggregateFunction() {
        return faColumn.getAggregateFunction();
    }

    public AggregateFunction<?> getAggregateFunctionImpl() {
        // Resolves only when there is an id and no cached value yet, so repeated calls reuse the
        // first lookup until setAggregateFunction clears it.
        if (aggregateFunctionImpl == null
                && faColumn.getAggregateFunction() != null) {
            aggregateFunctionImpl = AggregateFunctions.getDefault().getById(
                    faColumn.getAggregateFunction());
        }

        return aggregateFunctionImpl;
    }

    public void setAggregateFunction(String aggregateFunction) {
        // An empty string is stored as null, so "" and null both mean no aggregation. Clearing the
        // cache makes the next getAggregateFunctionImpl look up the new id.
        faColumn.setAggregateFunction(Strings.emptyToNull(aggregateFunction));
        this.aggregateFunctionImpl = null;
    }

    public DFField getField() {
        return field;
    }

    public void setField(DFField field) {
        this.field = Preconditions.checkNotNull(field, "field");

        // A renderer that is already set, including one chosen by the user, is kept when the field
        // changes; only a missing one gets the registry's first match, or stays null if there is
        // none.
        if (renderer == null) {
            setRenderer(Iterables.getFirst(RenderersRegistry.getDefault().
                    findTableCellRenderers(field), null));
        }

        // The column stores only the entity id and field id, not the DFField itself.
        faColumn.setField(
                new FieldReference(
                        field.getEntity().getId(),
                        field.getId()));
    }

    public int getWidth() {
        return faColumn.getWidth();
    }

    public void setWidth(int width) {
        faColumn.setWidth(width);
    }

    public String getTitle() {
        return faColumn.getTitle();
    }

    public void setTitle(String title) {
        faColumn.setTitle(title);
    }

    public TableCellRenderer getRenderer() {
        return renderer;
    }

    public void setRenderer(TableCellRenderer renderer) {
        this.renderer = renderer;
    }

    public boolean isVisible() {
        return faColumn.isVisible();
    }

    public void setVisible(boolean visible) {
        faColumn.setVisible(visible);
    }

    public TreeTableColumn toFormsModel() {
        // The Swing renderer is translated to its forms-model form here, because setRenderer only
        // updates the local field.
        Renderer fmRenderer = RenderersRegistry.
                getFormsModelRenderer(renderer);

        faColumn.setRenderer(fmRenderer);

        // Returns the wrapped column itself, so later changes through these settings also show up
        // in it.
        return faColumn;
    }

    public static Predicate<OutlineColumnSettings> hasField(final DFField field) {
        return new Predicate<OutlineColumnSettings>() {
            @Override
            public boolean apply(OutlineColumnSettings setting) {
                // Called on the given field, so that argument must not be null; settings with no
                // field simply don't match.
                return field.equals(setting.getField());
            }
        };
    }

    public static final Predicate<OutlineColumnSettings> IS_VISIBLE = new Predicate<OutlineColumnSettings>() {
                @Override
                public boolean apply(OutlineColumnSettings colSettings) {
                    return colSettings.isVisible();
                }
            };

    public static final Function<OutlineColumnSettings, DFField> TO_FIELD = new Function<OutlineColumnSettings, DFField>() {
                @Override
                public DFField apply(OutlineColumnSettings f) {
                    return f.getField();
                }
            };
}
