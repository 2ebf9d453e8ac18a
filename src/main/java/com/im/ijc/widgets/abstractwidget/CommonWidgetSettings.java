package com.im.ijc.widgets.abstractwidget;

import com.chemaxon.ijc.form.api.Border;
import com.chemaxon.ijc.form.api.Tooltip;
import com.google.common.base.Preconditions;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.friend.commons.DFFieldsUtils;

import java.awt.Font;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.List;

/**
 * Common settings of every widget (name, border, tooltip), stored in the
 * wrapped FormsModel widget.
 * 
 * @param <W> the FormsModel {@code com.chemaxon.ijc.form.api.AbstractWidget } class related to these {@link CommonWidgetSettings}.
 */
public abstract class CommonWidgetSettings<W extends com.chemaxon.ijc.form.api.AbstractWidget> {

	// STRING CONSTANTS
	public static final String PROP_NAME = "name";
	/**
	 * The BeanInfo builds its descriptors from these names, and the names are fired on change.
	 * Each must match its getter/setter pair (getBorder/setBorder, getToolTip/setToolTip), or bean
	 * introspection fails.
	 */
	public static final String PROP_BORDER = "border";
        public static final String PROP_TOOLTIP = "toolTip";
        
	/** Internal wrapped Forms Model Widget class to hold the info. */
	private final W widget;
	
        /** The DF Schema. Used to get the appropriate DF field 
         * specified by the tooltip to show at runtime.  */
        private DFSchema schema;
        
        // Whether the border keeps its internal spacing
        private boolean internalBorderSpacingOn = true;
        
	/** Notifies listeners about property changes. */
	private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
	
	// CONSTRUCTORS
	
	public CommonWidgetSettings(W widget) {
		// A null widget fails here with NullPointerException.
		Preconditions.checkNotNull(widget, "FormsModel widget cannot be null");
		this.widget = widget;
	}
        
	/**
	 * The schema may be null; setToolTip can fill it in later from the tooltip's field.
	 */
	public CommonWidgetSettings(W widget, DFSchema schema) {
            this(widget);
            this.schema = schema;
        }

  // ----------------------------------------------------------------------------
  // Basic widget info (name)
  public void setName(String name) {
      widget.setName(name);
  }
    
  public String getName() {
      return widget.getName();
  }
 
        

	// ----------------------------------------------------------------------------
	// BORDER

	/** Sets the value of the Border property. 
	 * @param border the border of this settings.
	 */
	public void setBorder(WidgetBorder border) {
		// The old value is always null, so PropertyChangeSupport fires even when the new border
		// equals the current one.
		widget.setBorder(border.toFormsModel());
		firePropertyChange(PROP_BORDER, null, border);
	}
	
	public void setBorder(String title) {
		// Derived from the stored border, so only the title changes and the other attributes are
		// kept.
		setBorder(new WidgetBorder(widget.getBorder()).deriveBorder(title));
	}

	public void setBorder(Font font) {
		setBorder(new WidgetBorder(widget.getBorder()).deriveBorder(font));
	}
	
	public void setBorderType(Border.BorderType borderType) {
		setBorder(new WidgetBorder(widget.getBorder()).deriveBorder(borderType));
	}
	
	public WidgetBorder getBorder() {
		return new WidgetBorder(widget.getBorder());
	}

        // Tooltip
        public void setToolTip(WidgetToolTip toolTip) {
            widget.setTooltip(toolTip.toFormsModel());
            DFField field = toolTip.getField();
            // The schema is only filled when still unset; an existing schema is never replaced.
            if(schema == null && field != null) {
                schema = field.getEntity().getSchema();
            }
            firePropertyChange(PROP_TOOLTIP, null, toolTip);
        }
        
        public DFField getToolTipField() {
            Tooltip tooltip = widget.getTooltip();
            // Null when there is no tooltip or its field cannot be resolved in the schema.
            return tooltip==null ? null : DFFieldsUtils.getDFField(tooltip.getField(), schema).orNull();
        }
        
        public WidgetToolTip getToolTip() {
            return new WidgetToolTip(widget.getTooltip(), schema);
        }
        
        public boolean hasToolTip() {
            return getToolTipField() != null;
        }
        
        // Border
        
        /** Sets the internal border spacing on or off.
         * @param on 
         */
        public void setInternalBorderSpacingOn(boolean on) {
            // Held only in this object, not in the wrapped widget like name, border and tooltip,
            // and no property change is fired.
            internalBorderSpacingOn = on;
        }
        
        public boolean isInternalBorderSpacingOn() {
            return internalBorderSpacingOn;
        }
        
	// ----------------------------------------------------------------------------
	// PROPERTY CHANGE SUPPORT
	/** Fires the property change with {@code pcs}. */
	final protected void firePropertyChange(String propertyName, Object oldV, Object newV) {
		pcs.firePropertyChange(propertyName, oldV, newV);
	};

  /** Delegates to the {@code pcs}.*/
  final public void addPropertyChangeListener(PropertyChangeListener l) {
          pcs.addPropertyChangeListener(l);
  };

  /** Delegates to the {@code pcs}.*/
  final public void removePropertyChangeListener(PropertyChangeListener l) {
          pcs.removePropertyChangeListener(l);
  }

	// ----------------------------------------------------------------------------
	// METHODS TO OVERRIDE 

	/** Builds the FormsModel widget from these settings.
	 * @return component to add in the constructed model.
	 */
	abstract public W toFormsModel(List<? extends DFField> boundFields);
        
        /** Returns the underlying Forms Model representation of this settings.
         * @return the underlying Forms Model representation of this settings.
         */
        protected W getW() {
            return widget;
        }
}
