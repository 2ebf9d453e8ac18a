/* Stand-in for the host application's query builder UI (not available): written from this project's callers. */
package com.chemaxon.dif.query.ui.api;

import com.chemaxon.dif.query.ui.spi.AbstractQueryWidget;
import com.chemaxon.dif.query.ui.spi.QueryStructureOptionsPanel;
import com.im.df.api.capabilities.StructureEntityCapability;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.dml.DFOperator;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermsFactory;
import com.im.df.api.dml.Operators;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.util.IJCCoreUtils;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTextField;

public final class QueryFactories {

    private QueryFactories() {
    }

    /** A term "field, default operator, no values". */
    public static DFTermExpression createFieldOperatorValueQueryTerm(DFField field) {
        return DFTermsFactory.createFieldOperatorValueExpr(Operators.getDefaultOperatorFor(field), field, null, new Object[0]);
    }

    /** A widget editing a field-operator-value term: an operator box and a value text field. */
    public static AbstractQueryWidget createQueryWidget(DFDataTree dataTree, DFTermExpression term) {
        return new FieldOperatorValueWidget(findField(dataTree, term), term);
    }

    /** The options panel for structure searches, or null when the entity has none for the operator. */
    public static QueryStructureOptionsPanel createStructureQueryOptionsPanel(DFEntity entity, DFOperator operator) {
        StructureEntityCapability cap = DIFUtilities.findCapability(entity, StructureEntityCapability.class);
        if (cap == null || !cap.supportsOptions(operator)) {
            return null;
        }
        return new QueryStructureOptionsPanel();
    }

    /** The field of the data tree that the simple term is about. */
    private static DFField findField(DFDataTree dataTree, DFTermExpression term) {
        for (DFField f : DFFields.forVertex(dataTree.getRootVertex(), true)) {
            if (!DIFUtilities.findSimpleFieldUsagesInQuery(term, f).isEmpty()) {
                return f;
            }
        }
        throw new IllegalArgumentException("No field of the data tree in " + term);
    }

    private static final class FieldOperatorValueWidget extends AbstractQueryWidget {

        private final DFField field;
        private final JComboBox<DFOperator> operatorBox;
        private final JTextField valueField = new JTextField(20);
        private DFTermExpression term;

        FieldOperatorValueWidget(DFField field, DFTermExpression term) {
            super(new BorderLayout(4, 0));
            this.field = field;
            this.term = term;
            List<DFOperator> operators = Operators.getOperatorsAcceptableFor(field);
            operatorBox = new JComboBox<>(new DefaultComboBoxModel<>(operators.toArray(new DFOperator[0])));
            operatorBox.setSelectedItem(term.getOperator());
            StringBuilder text = new StringBuilder();
            for (Object v : IJCCoreUtils.getValuesFromExpression(term)) {
                if (text.length() > 0) {
                    text.append(' ');
                }
                text.append(v);
            }
            valueField.setText(text.toString());
            add(operatorBox, BorderLayout.WEST);
            add(valueField, BorderLayout.CENTER);
            operatorBox.addActionListener(e -> update());
            valueField.addActionListener(e -> update());
        }

        /** Rebuilds the term from the controls; text that does not parse leaves the term unchanged. */
        private void update() {
            DFOperator op = (DFOperator) operatorBox.getSelectedItem();
            if (op == null) {
                return;
            }
            Object[] values;
            try {
                values = op.getMaxOperands() <= 1 ? new Object[0] : op.parseOperands(field, valueField.getText().trim());
            } catch (IllegalArgumentException e) {
                return;
            }
            term = DFTermsFactory.createFieldOperatorValueExpr(op, field, term.getOptions(), values);
            fireChange();
        }

        @Override
        public DFTermExpression getQueryTerm() {
            return term;
        }

        @Override
        public void stopEditing() {
            update();
        }
    }
}
