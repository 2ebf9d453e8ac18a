/*
 * Lets a property sheet choose an aggregate function for one column node, storing a function id
 * string as the property value while showing localized names to the user. attachEnv fills two
 * parallel lists from the functions offered for the column's field class, each list starting with
 * an empty entry. getTags offers the names, and getAsText and setAsText translate between name and
 * id through their shared index. attachEnv has to run before the text methods; until then both
 * lists are empty.
 */
package com.im.ijc.widgets.outline;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.im.commons.Pair;
import com.im.ijc.widgets.outline.datamodel.AggregateFunction;
import com.im.ijc.widgets.outline.datamodel.AggregateFunctions;

import java.beans.PropertyEditorSupport;
import java.util.List;
import java.util.logging.Logger;

import org.openide.explorer.propertysheet.ExPropertyEditor;
import org.openide.explorer.propertysheet.PropertyEnv;

/**
 * Property Editor to select aggregate function for a column.
 * @see AggregateFunction
 */
public class AggregateFunctionPropertyEditor extends PropertyEditorSupport implements ExPropertyEditor {
   private static final Logger LOG = Logger.getLogger(AggregateFunctionPropertyEditor.class.getName());
   private OutlineSettingsNode.ColumnSettingsNode fieldNode;
   /**
    * Kept parallel with functionIds: entry i here is the display name for id i there.
    */
   private List<String> localizedNames = ImmutableList.of();
   private List<String> functionIds = ImmutableList.of();

   @Override
   public void attachEnv(PropertyEnv env) {
      // With zero, several or non-column beans, fieldNode stays null and both lists keep whatever
      // they held before.
      this.fieldNode = null;
      Object[] beans = env.getBeans();
      if (beans.length == 1 && beans[0] instanceof OutlineSettingsNode.ColumnSettingsNode) {
         this.fieldNode = (OutlineSettingsNode.ColumnSettingsNode) beans[0];
         Class<?> fieldClass = this.fieldNode.getField().getFieldClass();
         List<Pair<String, AggregateFunction>> possibleFunctions = AggregateFunctions.getDefault().getForDataType(fieldClass);

         this.localizedNames = Lists.newArrayList();
         this.functionIds = Lists.newArrayList();
         // The empty entry at index 0 offers "no function"; setAsText turns "" into a null value
         // rather than looking it up.
         this.localizedNames.add("");
         this.functionIds.add("");

         for (Pair<String, AggregateFunction> pair : possibleFunctions) {
            this.localizedNames.add(pair.second.toString());
            this.functionIds.add(pair.first);
         }
      }
   }

   @Override
   public String[] getTags() {
      return this.localizedNames.toArray(new String[this.localizedNames.size()]);
   }

   @Override
   public String getAsText() {
      if (getValue() == null) {
         return null;
      }
      // An id missing from functionIds, for example because attachEnv never filled the lists, is
      // logged and then fails with IllegalStateException.
      int idx = this.functionIds.indexOf(getValue());
      if (idx == -1) {
         String msg = "Expected to have " + getValue() + " in function IDs";
         LOG.warning(msg);
         throw new IllegalStateException(msg);
      }
      return this.localizedNames.get(idx);
   }

   @Override
   public void setAsText(String text) throws IllegalArgumentException {
      if ("".equals(text)) {
         setValue(null);
         return;
      }
      // indexOf returns the first match, so if two functions share a localized name, the first
      // one's id is stored.
      int idx = this.localizedNames.indexOf(text);
      if (idx == -1) {
         throw new IllegalArgumentException(text);
      }
      setValue(this.functionIds.get(idx));
   }
}
