/*
 * Describes MolMatrixSettings to JavaBeans introspection, adding its own properties to those of
 * the common widget settings. columnsCount is the only one left visible, and it is flagged as a
 * common widget property. foregroundDatasetType, cellHeight and structureSettings are hidden
 * read/write properties. extraFieldsRenderers and extraFieldIds are hidden and read-only. Display
 * names and descriptions come from the package resource bundle.
 */
package com.im.ijc.widgets.molmatrix;

import com.im.ijc.widgets.abstractwidget.CommonWidgetSettingsBeanInfo;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.util.List;

import org.openide.util.NbBundle;

public class MolMatrixSettingsBeanInfo extends CommonWidgetSettingsBeanInfo {

    @Override
    protected void addPropertyDescriptors(List<PropertyDescriptor> props) throws IntrospectionException {
        super.addPropertyDescriptors(props);

        // Introspection finds getColumnsCount and setColumnsCount from the name, so renaming
        // either accessor makes this constructor throw IntrospectionException.
        PropertyDescriptor pd = new PropertyDescriptor("columnsCount", MolMatrixSettings.class);
        pd.setDisplayName(NbBundle.getMessage(MolMatrixSettingsBeanInfo.class, "NAME_columnsCount"));
        pd.setShortDescription(NbBundle.getMessage(MolMatrixSettingsBeanInfo.class, "DESC_columnsCount"));
        // A named attribute on the descriptor, read by whoever consumes it, marking this as a
        // property shared with common widget settings.
        pd.setValue("commonWidgetProperty", Boolean.TRUE);
        props.add(pd);

        // Read-only: the renderers are set together with their fields (setExtraFields).
        pd = new PropertyDescriptor("extraFieldsRenderers", MolMatrixSettings.class, "getExtraFieldsRenderers", null);
        pd.setDisplayName(NbBundle.getMessage(MolMatrixSettingsBeanInfo.class, "NAME_extraFieldsRenderers"));
        pd.setShortDescription(NbBundle.getMessage(MolMatrixSettingsBeanInfo.class, "DESC_extraFieldsRenderers"));
        pd.setHidden(true);
        props.add(pd);

        pd = new PropertyDescriptor("foregroundDatasetType", MolMatrixSettings.class);
        pd.setDisplayName(NbBundle.getMessage(MolMatrixSettingsBeanInfo.class, "NAME_foregroundDatasetType"));
        pd.setShortDescription(NbBundle.getMessage(MolMatrixSettingsBeanInfo.class, "DESC_foregroundDatasetType"));
        pd.setHidden(true);
        props.add(pd);
        
        pd = new PropertyDescriptor("cellHeight", MolMatrixSettings.class);
        pd.setDisplayName(NbBundle.getMessage(MolMatrixSettingsBeanInfo.class, "NAME_cellHeight"));
        pd.setShortDescription(NbBundle.getMessage(MolMatrixSettingsBeanInfo.class, "DESC_cellHeight"));
        pd.setHidden(true);
        props.add(pd);
        
        pd = new PropertyDescriptor("structureSettings", MolMatrixSettings.class);
        pd.setDisplayName(NbBundle.getMessage(MolMatrixSettingsBeanInfo.class, "NAME_structureSettings"));
        pd.setShortDescription(NbBundle.getMessage(MolMatrixSettingsBeanInfo.class, "DESC_structureSettings"));
        pd.setHidden(true);
        props.add(pd);
        
        // Derived from extraFields on each read, so no write method exists and null is passed for
        // it.
        pd = new PropertyDescriptor("extraFieldIds", MolMatrixSettings.class, "getExtraFieldIds", null);
        pd.setDisplayName(NbBundle.getMessage(MolMatrixSettingsBeanInfo.class, "NAME_extraFieldIds"));
        pd.setShortDescription(NbBundle.getMessage(MolMatrixSettingsBeanInfo.class, "DESC_extraFieldIds"));
        pd.setHidden(true);
        props.add(pd);
    }

    /**
     * No customizer class is given, so the bean has no custom editor panel.
     */
    public BeanDescriptor getBeanDescriptor() {
        return new BeanDescriptor(MolMatrixSettings.class, null);
    }
}
