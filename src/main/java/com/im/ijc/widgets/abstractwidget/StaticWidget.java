/*
 * Base for widgets that show no data and keep no binding. Its BorderSupport takes the border from
 * the widget settings and reports an empty sort, no editing, no bound fields and the form's
 * internal border spacing. The constructor puts a customizer into the lookup that wraps the
 * settings bean in a MultiBeanNode and sends the edited bean back through fireSettingsChange.
 * Rebinding is refused, and every data-handling callback does nothing and answers with null, false
 * or an empty collection.
 */
package com.im.ijc.widgets.abstractwidget;

import com.chemaxon.ijc.commons.datarequest.api.EntityDataResponse;
import com.chemaxon.ijc.commons.datarequest.api.RelationalDataRequest;
import com.im.commons.ui.beans.MultiBeanNode;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.support.SelectionDescription;
import com.im.df.api.support.SortDirective;
import com.im.ijc.core.api.views.DesignerHandleDescriptor;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.widgets.common.CommonWidgetsUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Abstract for static widgets (e.g. label, picture) using the {@link CommonWidgetSettings}.
 * <p/>
 * The {@link StaticWidget} is not bound to data and cannot be rebound. It defines its settings and
 * makes the border available.
 */
public abstract class StaticWidget<S extends CommonWidgetSettings<? extends com.chemaxon.ijc.form.api.AbstractWidget>>
        extends AbstractWidget<S>
{

    /**
     * Answers for a widget without data: an empty sort directive, never edited, no bound fields.
     * Only the border and the spacing flag come from live state.
     */
    protected final BorderSupport borderSupport = new BorderSupport(new BorderSupport.BorderInfoProvider()
    {
        @Override
        public WidgetBorder getBorder()
        {
            return StaticWidget.this.getBorder();
        }

        @Override
        public SortDirective getSort()
        {
            return SortDirective.EMPTY;
        }

        @Override
        public boolean isEdited()
        {
            return false;
        }

        @Override
        public List<? extends DFField> getBoundFields()
        {
            return Collections.emptyList();
        }

        @Override
        public boolean isInternalBorderSpacingOn()
        {
            // Spacing is a form-wide setting, so it is read from the form data on each call rather
            // than from the widget settings.
            return getFormData().isInternalBorderSpacingOn();
        }
    });



    public StaticWidget(DesignerHandleDescriptor descriptor)
    {
        super(descriptor);
        //customize
        getLookup().add(new IJCWidget.GroupCustomizable<MultiBeanNode<S>>()
        {

            @Override
            public MultiBeanNode<S> getWidgetSettingsNode()
            {
                // The node wraps a one-element list holding the current settings bean, so the
                // property sheet edits that single bean.
                return new MultiBeanNode<>(Collections.singletonList(getWidgetSettings()));
            }

            @Override
            public void applyWidgetSettings(MultiBeanNode<S> n)
            {
                // Index 0 matches the single-element list built by getWidgetSettingsNode; the
                // edited bean is passed on as the new settings.
                fireSettingsChange(null, n.getBeans().get(0));
            }
        });
    }

    //<editor-fold defaultstate="collapsed" desc="Rebind">
    /**
     * Static widgets are not rebindable.
     */
    public final boolean isRebindable()
    {
        return false;
    }

    /**
     * Static widgets are not rebindable.
     */
    public final void rebind(DesignerHandleDescriptor descriptor)
    {
        // Callers should check isRebindable first, which is always false here.
        throw new UnsupportedOperationException(this + " is not rebindable");
    }

    @Override
    public List<DFField> getBoundFields()
    {
        return Collections.emptyList();
    }

    @Override
    public final List<DFField> getSelectedFields()
    {
        return Collections.emptyList();
    }
    //</editor-fold>

    @Override
    protected final WidgetBorder getBorder()
    {
        return getWidgetSettings().getBorder();
    }

    /**
     * For simple customization open a property sheet for the entity embedded into widget settings
     */
    public final void customizeUISettings()
    {
        Object bean = getWidgetSettings();
        // Settings change events are fired only when openPropertySheetFor returns true; a false
        // result leaves the settings as they were.
        if (CommonWidgetsUtils.openPropertySheetFor(Collections.singleton(bean)))
        {
            fireSettingsChange(null, bean);
        }
    }

    //<editor-fold defaultstate="collapsed" desc="Data handling">
    /**
     * Subclass are not bound to any data then refresh is meaningless
     */
    @Override
    public DFResultSet.VertexState getVertexState()
    {
        // A null vertex state tells callers there is no result set behind this widget.
        return null;
    }

    public DFResultSet.VertexState getVertexState(DFField field)
    {
        return null;
    }

    public boolean selectionChanged(DFResultSet.VertexState vs, SelectionDescription from, SelectionDescription to)
    {
        return false;
    }

    public void startingViewDataRequest()
    {
    }

    public boolean prepareRequest(final RelationalDataRequest request)
    {
        return false;
    }

    public void updateData(EntityDataResponse response)
    {
    }

    public void viewDataRequestFinished()
    {
    }

    /**
     * @return An empty set, since there is no bound tree
     */
    public Collection<DFDataTree.Vertex> getVertices()
    {
        // No vertices means no data request is ever prepared for this widget, which agrees with
        // prepareRequest returning false.
        return Collections.EMPTY_SET;
    }

    public void idsChanged(DFResultSet.VertexState vs, List<? extends Comparable<?>> oldIDs,
            List<? extends Comparable<?>> newIDs)
    {
    }

    public void setQueryIsRunning(boolean queryIsRunning)
    {
    }

    public void sortDirectiveChanged(DFResultSet.VertexState vs, SortDirective oldSort, SortDirective newSort)
    {
    }
    //</editor-fold>
}
