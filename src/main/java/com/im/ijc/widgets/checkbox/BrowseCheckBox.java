/*
 * Shows a three-state boolean (true, false, null) as an icon on a JLabel and lets the user cycle
 * it by mouse click or the space key, but only while edit mode is on. setValue maps a Boolean to a
 * State, swaps the icon and refreshes the tooltip, and nextState picks the next value through
 * setValue. After TRUE, a field marked required goes to FALSE instead of null. Tooltip text comes
 * from the resource bundle and depends on edit mode, state and requiredness; setEdit and setValue
 * refresh it, setField does not.
 */
package com.im.ijc.widgets.checkbox;

import com.im.df.api.ddl.DFField;
import com.im.ijc.widgets.common.CommonWidgetsUtils;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.KeyStroke;

import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;

public final class BrowseCheckBox {
    private final JLabel label = new JLabel();
    private State state;
    /**
     * False by default, so clicks and the space key change nothing until setEdit(true) is called.
     */
    private boolean edit;
    /**
     * May stay null; TRUE then cycles to null as for a field that is not required.
     */
    private DFField field;

    public static final String SPACE_KEY = "space_key";

    public static enum State {

        TRUE(Boolean.TRUE, "checkbox-enabled.png"), //NOI18N
        FALSE(Boolean.FALSE, "checkbox_white.png"), //NOI18N
        NULL(null, "checkbox_grey.png"); // NOI18N

        private final Boolean value;
        private final String iconName;

        State(Boolean value, String iconName) {
            this.iconName = iconName;
            this.value = value;
        }
        /**
         * Null gives NULL, Boolean.TRUE gives TRUE, and every other value gives FALSE.
         */
        public static State valueOf(Boolean value) {
            if (value == null)
                return NULL;
            if (value.equals(Boolean.TRUE))
                return TRUE;
            return FALSE;
        }
        /**
         * Builds a new ImageIcon on each call from the image in the widgets resources folder.
         */
        public ImageIcon getIcon() {
            return new ImageIcon(ImageUtilities.loadImage("com/im/ijc/widgets/resources/" + iconName)); // NOI18N
        }

        private Boolean getValue() {
            return value;
        }
    }

    
    public void setEdit(boolean edit) {
        this.edit=edit;
        // Refreshed here because edit and view mode use different tooltip keys.
        updateTooltip();
    }
    
    /** Icons are used for value presentation. */
    public BrowseCheckBox(Boolean value) {
        setValue(value);
        label.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                nextState();
            }
        });

        // getInputMap() is the focused map, so the space key works only while the label has
        // keyboard focus.
        label.getInputMap().put(KeyStroke.getKeyStroke(' '), SPACE_KEY);
        label.getActionMap().put(SPACE_KEY, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                nextState();
            }
        });
        CommonWidgetsUtils.registerStandardKeys(label, null);
    }

    public JLabel getLabel() {
        return label;
    }

    public void setField(DFField field) {
        this.field = field;
    }

    public void setValue(Boolean value) {
        state = State.valueOf(value);
        label.setIcon(state.getIcon());
        updateTooltip();
    }

    public Boolean getValue() {
        return state.getValue();
    }

    /**
     * Optional fields cycle FALSE to TRUE to null to FALSE; required fields swap between FALSE and
     * TRUE, e.g. TRUE on a required field becomes FALSE.
     */
    public void nextState() {          
        if (edit) {
            switch (state) {
            case TRUE:
                if (field != null && field.getRequired() == DFField.Required.TRUE)
                    setValue(Boolean.FALSE);
                else
                    setValue(null);
                break;
            case NULL:
                setValue(Boolean.FALSE);
                break;
            case FALSE:
                setValue(Boolean.TRUE);
                break;
            default:
                throw new RuntimeException("Unknown state: " + state);
            }        
        }
    }

    /**
     * In edit mode the key names the current and next value and takes no argument; outside it the
     * view key is filled with the current value.
     */
    private void updateTooltip() {
        String key = "LBL_DoubleClick";
        if (edit) {
            switch (state) {
                case TRUE:
                    if (field != null && field.getRequired() == DFField.Required.TRUE) {
                        key = "LBL_CurrentTrueNextFalse";
                    } else {
                        key = "LBL_CurrentTrueNextNull";
                    }
                    break;
                case NULL:
                    key = "LBL_CurrentNullNextFalse";
                    break;
                case FALSE:
                    key = "LBL_CurrentFalseNextTrue";
                    break;
                default:
                    throw new RuntimeException("Unknown state: " + state);
            }
            label.setToolTipText(NbBundle.getMessage(getClass(), key));
        } else {
            // Quotes the value, e.g. 'true', or 'null' when no value is set.
            String arg = "'"+(getValue()==null ? "null":getValue().toString())+"'";
            label.setToolTipText(NbBundle.getMessage(getClass(), key, arg));
        }
    }
}
