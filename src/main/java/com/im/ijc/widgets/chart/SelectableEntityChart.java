/*
 * Contract that lets `SelectableEntityHandler` map chart entities of type E to items of type S and
 * drive their selection and hover state.
 */
package com.im.ijc.widgets.chart;

import org.jfree.chart.entity.ChartEntity;

public interface SelectableEntityChart<S, E extends ChartEntity> {

    void setEmptySelection();

    boolean isSelected(S selectable);

    void select(S selectable);

    void addToSelection(S selectable);

    void removeFromSelection(S selectable);

    S retrieveSelectable(E entity);

    S getHovered();

    void reflectHoveredInUI(S selectable);

    boolean isBackgroundEntity(E entity);

    /**
     * The handler treats a null result as "not an entity of this chart's type".
     */
    E safeCast(ChartEntity chartEntity);

}
