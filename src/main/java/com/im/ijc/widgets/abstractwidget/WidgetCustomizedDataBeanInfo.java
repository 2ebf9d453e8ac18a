/*
 * Describes WidgetCustomizedData to the java.beans introspection machinery by hand, so reflection
 * is not used to find its features. The type exposes three properties and declares no events,
 * methods or defaults. The overridden getters delegate to static builders, so each call returns
 * newly built descriptors.
 */
package com.im.ijc.widgets.abstractwidget;

import java.beans.BeanDescriptor;
import java.beans.EventSetDescriptor;
import java.beans.IntrospectionException;
import java.beans.MethodDescriptor;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WidgetCustomizedDataBeanInfo extends SimpleBeanInfo {

    private static final Logger LOGGER = Logger.getLogger(WidgetCustomizedDataBeanInfo.class.getName()); 
    
    /**
     * The null customizer class means no customizer is declared for the bean.
     */
    private static BeanDescriptor getBdescriptor(){
        return new BeanDescriptor  ( com.im.ijc.widgets.abstractwidget.WidgetCustomizedData.class , null );
    }
    
    
    /**
     * Each descriptor binds a property name to explicit getter and setter names. If any of them
     * cannot be resolved, the IntrospectionException is logged at FINE and the array is returned
     * as filled so far.
     */
    private static PropertyDescriptor[] getPdescriptor(){
        PropertyDescriptor[] properties = new PropertyDescriptor[3];
        try {
            properties[0] = new PropertyDescriptor( "title", WidgetCustomizedData.class, "getTitle", "setTitle" );
            properties[0].setDisplayName( "Title" );
            properties[1] = new PropertyDescriptor( "titleFont", WidgetCustomizedData.class, "getTitleFont", "setTitleFont" );
            properties[1].setDisplayName( "Font" );
            // Stores the font class name under the descriptor attribute key "type", where it can
            // be read back with getValue("type").
            properties[1].setValue("type", "java.awt.Font");
            properties[2] = new PropertyDescriptor( "renderer", WidgetCustomizedData.class, "getRenderer", "setRenderer" );
            properties[2].setDisplayName( "Renderer" );
            // A hidden descriptor is flagged for tool use rather than for display in ordinary
            // property sheets.
            properties[2].setHidden(true);
        }
        catch( IntrospectionException e) {
            LOGGER.log(Level.FINE, "IntrospectionException thrown", e);
        }  
        return properties;
    }
    
    
    /**
     * Returning an empty array rather than null tells the Introspector there are no event sets,
     * instead of letting it search by reflection.
     */
    private static EventSetDescriptor[] getEdescriptor(){
        return new EventSetDescriptor[0];
    }
    
    
    private static MethodDescriptor[] getMdescriptor(){
        return new MethodDescriptor[0];
    }
    
     @Override
     public BeanDescriptor getBeanDescriptor(){
        return getBdescriptor();
    }
    
    @Override
    public PropertyDescriptor[] getPropertyDescriptors(){
        return getPdescriptor();
    }
    
    @Override
    public EventSetDescriptor[] getEventSetDescriptors(){
        return getEdescriptor();
    }
    
    @Override
    public MethodDescriptor[] getMethodDescriptors(){
        return getMdescriptor();
    }
    
    @Override
    public int getDefaultPropertyIndex() {
        // The value -1 means no default property is declared.
        return -1;
    }
    

    @Override
    public int getDefaultEventIndex() {
        return -1;
    }
    
}
