/*
 * Static helpers that connect form widgets to the working query of a DFResultSet and to shared
 * Swing plumbing. Most query edits follow one path: find the single simple expression for a field
 * with DIFUtilities.findSimpleFieldUsagesInQuery, build a replacement term with DFTermsFactory,
 * splice it into the full query, and hand the result to setWorkingQueryOnBackground, which applies
 * it off the event thread under the result set's lock. When a field appears in more than one
 * expression, the editing methods refuse to change anything and return false. Other helpers build
 * operator menus and a floating query editor dialog, register standard keys, collect bindable
 * fields from a data tree, and map dataset types to selections.
 */
package com.im.ijc.widgets.common;

import chemaxon.sss.search.JChemSearchOptions;

import com.chemaxon.df.ui.util.ChemicalTermsFieldPanel;
import com.chemaxon.df.ui.util.MouseClickHandler;
import com.chemaxon.dif.query.ui.api.QueryFactories;
import com.chemaxon.dif.query.ui.spi.AbstractQueryWidget;
import com.chemaxon.dif.query.ui.spi.QueryStructureOptionsPanel;
import com.chemaxon.ijc.form.api.CheckBoxWidget;
import com.chemaxon.ijc.form.api.DatasetType;
import com.chemaxon.ijc.form.api.DateWidget;
import com.chemaxon.ijc.form.api.ListWidget;
import com.chemaxon.ijc.form.api.MolWidget;
import com.chemaxon.ijc.form.api.TextAreaWidget;
import com.chemaxon.ijc.form.api.TextBoxWidget;
import com.chemaxon.ijc.form.api.WebBrowserWidget;
import com.chemaxon.ijc.form.api.WidgetTypeId;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;
import com.google.common.collect.Multimap;
import com.im.commons.Callback;
import com.im.commons.progress.DFLockable;
import com.im.commons.progress.ErrorNotifier;
import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.commons.ui.Dialogs;
import com.im.df.api.capabilities.DFFieldExtensionCapability;
import com.im.df.api.capabilities.StructureEntityCapability;
import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntities;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFView;
import com.im.df.api.dml.DFEntityDataProviders;
import com.im.df.api.dml.DFOperator;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFTerm;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermExpressions;
import com.im.df.api.dml.DFTermValue;
import com.im.df.api.dml.DFTermsFactory;
import com.im.df.api.dml.Operators;
import com.im.df.api.dml.TermErrors;
import com.im.df.api.support.SelectionDescription;
import com.im.df.api.util.DIFUtilities;
import com.im.df.util.ChemicalTermsExpressionUtils;
import com.im.ijc.core.api.actions.AbstractSearchByValueAction;
import com.im.ijc.core.api.actions.ExecuteWorkingQueryAction;
import com.im.ijc.core.api.nodes.NodesConfig;
import com.im.ijc.core.api.renderers.extra.StructureRendererCapability;
import com.im.ijc.core.api.util.IJCCoreUtils;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.scripting.api.Scriptable;
import com.im.ijc.widgets.abstractwidget.AbstractWidget;
import com.im.ijc.widgets.abstractwidget.BindFieldAcceptor;
import com.im.ijc.widgets.abstractwidget.SupportedTypesBindFieldAcceptor;
import com.im.ijc.widgets.abstractwidget.WidgetSettings;
import com.im.ijc.widgets.abstractwidget.WidgetSettingsWithRenderer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.actions.CopyAction;
import org.openide.actions.CutAction;
import org.openide.actions.DeleteAction;
import org.openide.actions.PasteAction;
import org.openide.awt.Actions;
import org.openide.nodes.Node;
import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;
import org.openide.util.actions.Presenter;
import org.openide.util.actions.SystemAction;
import org.openide.util.lookup.Lookups;

public final class CommonWidgetsUtils {

	private static final Logger LOGGER = Logger.getLogger(CommonWidgetsUtils.class.getName());
	/**
	 * Renderer parameter string applied by tryToCustomizeStructureRenderer; the first two entries
	 * request a one-row, one-column grid.
	 */
	private static final String DEFAULT_QUERY_PANEL_PARAMS = "rows=1\n" +
			"cols=1\n" +
			"layout0=:1:2:M:0:0:1:1:c:b:1:1:L:1:0:1:1:w:h:0:1";

	private CommonWidgetsUtils() { }

	/**
	 * Opens the settings panel for the given beans.
	 * A {@link DFField} among them is passed to the panel separately.
	 *
	 * @param <T> the bean type
	 * @param beans objects to open the sheet
	 * @return result of the settings panel
	 */
	public static <T> boolean openPropertySheetFor(Iterable<T> beans) {
		// If several DFField beans are passed, each one overwrites the previous, so only the last
		// field reaches the panel; with none, the panel gets null.
		DFField field = null;
		List<Object> list = new LinkedList<>();
		for (T bean : beans) {
			if (bean instanceof DFField) {
				field = (DFField)bean;
			} else {
				list.add(bean);
			}
		}

		return SingleFieldSettingsPanel.display(field, list);
	}

	/**
	 * Returns the single {@link DFTermExpression DFTermExpression} from given
	 * query for a certain field or a {@link SpecialWidgetValue} describing why
	 * there is no such single expression.
	 *
	 * @param field {@link DFField DFField} for which the value should be looked
	 *			for, may be null
	 * @param term {@link DFTermExpression DFTermExpression} to check, may be null
	 * @return {@link DFTermExpression DFTermExpression} found in the query for
	 *			the field or a {@link SpecialWidgetValue}
	 */
	public static Object findFieldInQuery(final DFField field, final DFTermExpression term) {
		// Both arguments must be non-null; otherwise the widget is reported as not bound.
		if (! (field != null && term != null)) {
			return SpecialWidgetValue.UNBOUND;
		}

		final List<DFTermExpression> expressionsWithField = DIFUtilities.findSimpleFieldUsagesInQuery(term, field);
		// Exactly one usage yields that expression; zero and several usages each map to their own
		// marker so callers can show why no single value exists.
		switch (expressionsWithField.size()) {
			case 0:
				return SpecialWidgetValue.NOT_PART_OF_QUERY;
			case 1:
				return expressionsWithField.get(0);
			default:
				return SpecialWidgetValue.MULTIPLE_QUERIES;
		}
	}

	public static MarvinStructure findStructureInQuery(final DFField field, final DFTermExpression term) {
		// Any marker value, including UNBOUND for null arguments, yields an empty structure
		// instead of null, so callers can always render the result.
		final Object fieldInQueryObj = findFieldInQuery(field, term);
		if (fieldInQueryObj instanceof SpecialWidgetValue) {
			return new MarvinStructure();
		}

		return IJCCoreUtils.tryToGetStructureOperand((DFTermExpression)fieldInQueryObj, false);
	}

	/**
	 * Computes the expression as text and returns the given text instead if
	 * it is equivalent to the computed one.
	 *
	 * @param expr expression to compute the text for, not null
	 * @param originalText text assigned to the expression, not null
	 * @return textual representation of the given {@link DFTermExpression
	 *			DFTermExpression} or given text
	 */
	public static String computeExpressionAsText(DFTermExpression expr, String originalText) {
		// Keeps the user's own spelling when it differs from the computed text only by whitespace
		// or a single stray comma. Example: computed "= 5" and original " = 5 , " trims to "= 5
		// ,", the diff is " ," which matches, so the original text is returned unchanged.
		final String computed = computeExpressionAsText(expr);
		final String trimmedOriginal = originalText.trim();
		final String diff = trimmedOriginal.replace(computed, "");
		if (computed.equals(trimmedOriginal)
			|| diff.matches("\\s*,\\s*")
		) {
			// the right string is already there, no mess in diffs either
			// => i.e. use the original string
			return originalText;
		}
		return computed;
	}

	/**
	 * @param expr expression to compute the expression for, not null
	 * @return textual representation of the given {@link DFTermExpression
	 *			DFTermExpression}
	 */
	public static String computeExpressionAsText(DFTermExpression expr) {
		// Operand 0 is skipped by the loop, which starts at 1; the operator supplies the separator
		// text placed before each value.
		final DFOperator operator = expr.getOperator();
		final List<DFTerm> operands = expr.getOperands();
		final StringBuilder buf = new StringBuilder();

		// Stops at the first empty operand. Example with operands [field, "5"]: i=1 appends part 1
		// and then "5"; i=2 is not below the size, so the loop ends and the result is part 1
		// followed by "5".
		for (int i = 1; i <= operands.size(); i++) {
			if (i == 1) {
				buf.append(operator.getToStringPart(operands, i));
			}
			if (i < operands.size() && operands.get(i).toString().length() > 0) {
				if (i > 1) {
					buf.append(operator.getToStringPart(operands, i));
				}
				buf.append(operands.get(i));
			} else {
				break;
			}
		}
		// Leading whitespace from the first operator part is removed, but trailing whitespace is
		// kept.
		return CharMatcher.whitespace().trimLeadingFrom(buf);
	}

	/**
	 * Only validate whether the result set can be updated from the text value
	 * (no changes are made to the result set).
	 *
	 * @param rs data result set to use for getting the query, not null
	 * @param field field related to the editing component
	 * @param newExpressionAsText expression taken from user input to use in the
	 *			query term to recompute
	 * @return true if the text value gives a valid query, otherwise false
	 * @see #queryValidateAndUpdateRSFromTextWidget
	 */
	public static boolean queryValidateFromTextWidget(
		final DFResultSet rs,
		final DFField field,
		final String newExpressionAsText
	) {
		// Null callbacks and validateOnly=true mean the result set is never modified; only the
		// boolean outcome matters.
		return queryValidateAndUpdateRSFromTextWidget(rs, field, newExpressionAsText, null, null, true);
	}

	/**
	 * Update query from the widget text value.
	 *
	 * @param rs data result set to use for getting the query, not null
	 * @param field field related to the editing component
	 * @param newExpressionAsText expression taken from user input to use in the
	 *			query term to recompute
	 * @param beforeRSUpdate runnable to run before the query of data result set
	 *			is changed, may be null
	 * @param afterRSUpdate runnable to run after the query of data result set
	 *			is changed, may be null
	 * @return true if query updated with a valid new expression, otherwise false
	 * @see #queryValidateAndUpdateRSFromTextWidget
	 */
	public static boolean queryUpdateRSFromTextWidget(
		final DFResultSet rs,
		final DFField field,
		final String newExpressionAsText,
		final Runnable beforeRSUpdate,
		final Runnable afterRSUpdate
	) {
		// Delegates with validateOnly=false, so a built query is applied in the background and the
		// callbacks run around the change.
		return queryValidateAndUpdateRSFromTextWidget(rs, field, newExpressionAsText, beforeRSUpdate, afterRSUpdate, false);
	}

	/**
	 * Update query from the widget text value and set it back to the result set
	 * or only validate whether the result set can be updated from the text
	 * value.
	 *
	 * @param rs data result set to use for getting the query, not null
	 * @param field field related to the editing component
	 * @param newExpressionAsText expression taken from user input to use in the
	 *			query term to recompute
	 * @param beforeRSUpdate runnable to run before the query of data result set
	 *			is changed, may be null
	 * @param afterRSUpdate runnable to run after the query of data result set
	 *			is changed, may be null
	 * @param validateOnly true if only check whether the result set can be
	 *			updated from the text value, false if update the result set from
	 *			the text value
	 * @return true if query updated with the new expression, otherwise false
	 */
	private static boolean queryValidateAndUpdateRSFromTextWidget(
		final DFResultSet rs,
		final DFField field,
		final String newExpressionAsText,
		final Runnable beforeRSUpdate,
		final Runnable afterRSUpdate,
		final boolean validateOnly
	) {
		// Stays null when the field is not yet in the query; a new term is then appended instead
		// of replacing one.
		DFTermExpression existingExpression = null;
		final DFTermExpression queryFromRS = rs.getWorkingQuery();
		final List<DFTermExpression> expressionsWithField = DIFUtilities.findSimpleFieldUsagesInQuery(queryFromRS, field);
		// A field used in several places cannot be mapped to one text box, so nothing is validated
		// or changed.
		if (expressionsWithField.size() > 1) {
			return false;
		} else if (expressionsWithField.size() == 1) {
			existingExpression = expressionsWithField.get(0);
		}

		boolean ok = false;
		/** from the editing component */
		final String text = newExpressionAsText.trim();
		// Empty text after trimming means the user cleared the widget; this removes the field's
		// expression and counts as valid.
		DFTermExpression newWorkingQuery = null;
		if (text.length() != 0) {
			final List<DFOperator> operators = Operators.getOperatorsAcceptableFor(field);
			// Longest operator texts are tried first, so a shorter operator text that is a prefix
			// of a longer one cannot claim the input before the longer one is checked.
			Collections.sort(operators, new Comparator<DFOperator>() {

				@Override
				public int compare(final DFOperator o1, final DFOperator o2) {
					return o2.toString().length() - o1.toString().length();
				}
			});

			DFTermExpression newTerm = null;
			DFOperator probableOperator = null;
			int opPos = 0;
			int probableOpPos = 0;
			findOperator: for (DFOperator op : operators) {
				// A non-positive position means the text does not start with this operator; a
				// positive one is where its values begin.
				opPos = op.getStartingWithOperator(text);
				if (opPos <= 0) {
					// not matching anything
					continue findOperator;
				}
				try {
					final Object[] values;
					// Shortcut operators carry preset values, so the rest of the text is ignored
					// and the wrapped operator is used.
					if (op instanceof Operators.ShortcutOperator) {
						final Operators.ShortcutOperator so = (Operators.ShortcutOperator)op;
						op = so.getOperator();
						values = so.getValues();
					} else {
						values = op.parseOperands(
							field, text.substring(opPos).trim()
						);
					}
					// Options of the replaced expression are carried over, so settings such as
					// case sensitivity survive the edit.
					newTerm = DFTermsFactory.createFieldOperatorValueExpr(op, field, existingExpression == null ? null : existingExpression.getOptions(), values);
					ok = true;
					break findOperator;
				} catch (IllegalArgumentException e) {
					if (probableOperator == null) {
						probableOperator = op;
						probableOpPos = opPos;
					}
				}
			}
			// No operator parsed cleanly. When no operator prefix matched at all, plain text falls
			// back to CONTAINS (if allowed) or EQUALS with the whole text as the value, so typing
			// "abc" searches for it directly.
			if (newTerm == null){
				boolean cutOperator = true;
				if (probableOperator == null) {
					if (DFFields.isText(field)
							&& operators.contains(Operators.CONTAINS)
							&& AbstractSearchByValueAction.canUseContains()
					) {
						probableOperator = Operators.CONTAINS;
						cutOperator = false;
					} else if (operators.contains(Operators.EQUALS)) {
						probableOperator = Operators.EQUALS;
						cutOperator = false;
					}
				}
				if (probableOperator != null) {
					// A remembered operator cuts its prefix from the text; a default operator uses
					// the text as typed.
					final String valuesStr = cutOperator ? text.substring(probableOpPos) : text;
					final Object[] values = new Object[] { valuesStr.trim() };
					newTerm = DFTermsFactory.createFieldOperatorValueExpr(probableOperator, field, existingExpression == null ? null : existingExpression.getOptions(), values);
					ok = true;
				} else {
					// Nothing fits, so an ERROR term keeps the raw text; ok stays false, yet the
					// term is still placed in the query unless validateOnly is set.
					newTerm = DFTermsFactory.createFieldOperatorValueExpr(Operators.ERROR, field, existingExpression == null ? null : existingExpression.getOptions(), new Object[] { text });
				}
			}
			// Validation against the data tree can veto a term that parsed, turning the result
			// into false.
			final TermErrors errors = newTerm.validate(rs.getDataTree());
			if (errors.hasErrors()) {
				ok = false;
			}
			newWorkingQuery = existingExpression != null
								? DIFUtilities.replaceSubExpression(queryFromRS, existingExpression, newTerm)
								: DIFUtilities.addNewExpression(queryFromRS, newTerm, rs.getDataTree());
		} else {
			if (existingExpression != null) {
				newWorkingQuery = DIFUtilities.removeSubExpression(queryFromRS, existingExpression);
			}
			ok = true;
		}
		// Validation-only calls never touch the result set, and an empty text with no prior
		// expression leaves newWorkingQuery null, so nothing is scheduled.
		if (newWorkingQuery != null && ! validateOnly) {
			setWorkingQueryOnBackground(rs, newWorkingQuery, beforeRSUpdate, afterRSUpdate, null);
		}
		return ok;
	}

	/**
	 * Set the error message as a tool tip, if an error occurred.
	 *
	 * @param errors list of errors, {@code null} means everything is OK
	 * @param toolTipWhenNoErrors tool tip text to use, if no errors
	 * @param component {@link JComponent JComponent} to display the message on,
	 *			not null
	 */
	public static void setToolTipError(final TermErrors errors, final String toolTipWhenNoErrors, final JComponent component) {
		// Null errors, or errors without wrong terms, leave the fallback tooltip; otherwise the
		// first message of the first wrong term is shown.
		String msg = toolTipWhenNoErrors;
		if (errors != null) {
			final List<DFTerm> errTerms = errors.getWrongTerms();
			if (!errTerms.isEmpty()) {
				msg = errors.getErrorsFor(errTerms.get(0)).get(0);
			}
		}
		component.setToolTipText(msg);
	}

	/**
	 * Unlike the overload above, errors must be non-null and the tooltip is left unchanged when
	 * there is nothing to report.
	 */
	public static void setToolTipError(final TermErrors errors, final JComponent component) {
		if (errors.hasErrors()) {
			final List<DFTerm> errTerms = errors.getWrongTerms();
			if (!errTerms.isEmpty()) {
				final List<String> errorStrings = errors.getErrorsFor(errTerms.get(0));
				if (!errorStrings.isEmpty()) {
					final String err = errorStrings.get(0);
					component.setToolTipText(err);
				}
			}
		}
	}

	/**
	 * Returns true whenever the query has at most one usage of the field, even when nothing had to
	 * change.
	 */
	public static boolean updateMoleculeInQuery(final DFResultSet rs, final DFField field, final MarvinStructure mol) {
		final DFTermExpression queryFromRS = rs.getWorkingQuery();
		final List<DFTermExpression> expressionsWithField = DIFUtilities.findSimpleFieldUsagesInQuery(queryFromRS, field);
		if (expressionsWithField.size() > 1) {
			return false;
		}
		DFTermExpression newWorkingQuery = null;
		// A null or empty molecule removes the field's expression, if any, instead of searching
		// for an empty structure.
		if (isEmptyOrNull(mol)) {
			if (!expressionsWithField.isEmpty()) {
				newWorkingQuery = DIFUtilities.removeSubExpression(queryFromRS, expressionsWithField.get(0));
			}
		} else {
			final DFTermExpression newTerm;
			// Reuses the previous operator, options and chemical terms filter so that replacing
			// the drawn structure keeps the search type.
			if (expressionsWithField.size() == 1) {
				final DFTermExpression prev = expressionsWithField.get(0);
				final String chemTerms = getChemTermsFromStructureExpression(prev);
				newTerm = DFTermsFactory.createFieldOperatorValueExpr(prev.getOperator(), field, prev.getOptions(), new Object[] { mol, chemTerms });
			} else {
				final DFOperator op = Operators.getDefaultOperatorFor(field);
				// The values array is [structure, chemical terms]; an empty string means no
				// chemical terms filter.
				newTerm = DFTermsFactory.createFieldOperatorValueExpr(op, field, null, new Object[] { mol, "" });
			}
			newWorkingQuery = expressionsWithField.size() == 1
								? DIFUtilities.replaceSubExpression(queryFromRS, expressionsWithField.get(0), newTerm)
								: DIFUtilities.addNewExpression(queryFromRS, newTerm, rs.getDataTree());
		}
		if (newWorkingQuery != null) {
			setWorkingQueryOnBackground(rs, newWorkingQuery, null, null, null);
		}
		return true;
	}

	/**
	 * Emptiness is judged by the underlying native molecule.
	 */
	private static boolean isEmptyOrNull(final MarvinStructure mol) {
		if (mol == null) {
			return true;
		}
		return mol.getNative().isEmpty();
	}

	private static void setWorkingQueryOnBackground(
			final DFResultSet rs,
			final DFTermExpression newTerm,
			final Runnable beforeRSUpdate,
			final Runnable afterRSUpdate,
			final Runnable runInAWT) {
		final String msg = getMessage("MSG_SettingWorkingQuery");
		// Runs under the result set's lockable, so the UI stays responsive while the query is
		// applied and other writers are held off.
		UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(rs.getLockable(), msg, false) {

			@Override
			public void phase1InRequestProcessor() {
				if (beforeRSUpdate != null) {
					beforeRSUpdate.run();
				}

				// Options of the current top-level query are copied onto the new term so that
				// query-wide settings are not lost when a subtree is spliced in.
				final DFTermExpression newWorkingQuery = DFTermExpressions.putOptions(newTerm, rs.getWorkingQuery().getOptions());
				try {
					rs.setWorkingQuery(newWorkingQuery, getEnvironment());
				} finally {
					if (afterRSUpdate != null) {
						afterRSUpdate.run();
					}
				}
			}

			@Override
			public void phase2InAWT() {
				if (runInAWT != null) {
					runInAWT.run();
				}
			}
		};
		runner.start();
	}

	/**
	 * Builds the operator menu for one field; the operator of the first usage in the query is
	 * shown checked.
	 */
	public static JPopupMenu createOperatorPopupMenu(final DFResultSet rs, final DFField field, final Runnable runInAWT) {
		final JPopupMenu menu = new JPopupMenu();
		final List<DFTermExpression> currentExp = DIFUtilities.findSimpleFieldUsagesInQuery(rs.getWorkingQuery(), field);
		DFOperator currentOp = null;
		if (!currentExp.isEmpty()) {
			currentOp = currentExp.get(0).getOperator();
		}

		Set<DFOperator> customOperators = new HashSet<>();
		final DFFieldExtensionCapability cap = DIFUtilities.findCapability(field, DFFieldExtensionCapability.class);
		// Custom operators from a field extension come first, followed by a separator, and are
		// left out of the standard list below to avoid duplicates.
		if (cap != null) {
			customOperators = cap.customOperators();
			if (!customOperators.isEmpty()) {
				for (DFOperator op : customOperators) {
					addActionToMenu(menu, new OperatorChangeAction(rs, field, op, runInAWT), op.equals(currentOp));
				}
				menu.addSeparator();
			}
		}

		final List<DFOperator> operators = Operators.getOperatorsAcceptableFor(field);

		for (DFOperator op : operators) {
			if (!customOperators.contains(op)) {
				addActionToMenu(menu, new OperatorChangeAction(rs, field, op, runInAWT), op.equals(currentOp));
			}
		}
		// Structure fields add items for search options and chemical terms; text fields add the
		// case-insensitive toggle; other fields get neither.
		if (DFFields.isStructure(field)) {
			menu.addSeparator();
			addActionToMenu(menu, new StructureOptionsChangeAction(rs, field), null);
			addActionToMenu(menu, new ChemTermsChangeAction(rs, field), null);
		} else if (DFFields.isText(field)) {
			menu.addSeparator();
			addActionToMenu(menu, new CaseInsensitiveToggleAction(rs, field), null);
		}
		return menu;
	}

	/**
	 * Builds an undecorated, resizable dialog that edits just this field's part of the query with
	 * a full query widget.
	 */
	public static JDialog createFullQueryPopupMenu(final DFResultSet rs, final DFField field, final Runnable runInAWT) {

		final QueryPopupMenu menu = new QueryPopupMenu();
		final DFDataTree dataTree = rs.getDataTree();
		final DFTermExpression orig = rs.getWorkingQuery();
		final List<DFTermExpression> subQuery = DIFUtilities.findSimpleFieldUsagesInQuery(orig, field);
		// An all-data query or a missing field starts from a fresh term for the field; otherwise a
		// copy is edited so the live query is not mutated before it is applied.
		final DFTermExpression workingQuery = orig.isAllData() || subQuery.isEmpty()
										? QueryFactories.createFieldOperatorValueQueryTerm(field)
										: subQuery.get(0).copy();

		final AbstractQueryWidget w = QueryFactories.createQueryWidget(dataTree, workingQuery);
		w.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				// Each change is applied against the query captured when the dialog opened, so the
				// latest widget term replaces the previous edit instead of stacking another
				// expression.
				final UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(rs.getLockable(), getMessage("MSG_SettingWorkingQuery"), false) {

					@Override
					public void phase1InRequestProcessor() {
						DFTermExpression exp = w.getQueryTerm();
						if (subQuery.isEmpty()) {
							exp = DIFUtilities.addNewExpression(orig, exp, dataTree);
						} else {
							exp = DIFUtilities.replaceSubExpression(orig, subQuery.get(0), exp);
						}
						// Top-level options of the original query are restored on the spliced
						// result, as in setWorkingQueryOnBackground.
						exp = DFTermExpressions.putOptions(exp, orig.getOptions());
						rs.setWorkingQuery(exp, getEnvironment());
					}
				};
				runner.start();
			}
		});
		menu.add(new SearchPopupPanel(w));

		// Fixed width of 400 pixels; the height is the widget's preferred height plus 19 pixels of
		// extra room.
		Dimension dimension = new Dimension(400, w.getPreferredSize().height + 19);
		menu.setSize(dimension);
		menu.setMinimumSize(dimension);
		FocusAdapter focusAdapter = new FocusAdapter() {

			@Override
			public void focusLost(FocusEvent e) {
				// Focus moving to another component inside this dialog keeps it open; anywhere
				// else closes it, disposes it and ends any pending edit in the widget.
				final Container jdialogParent = SwingUtilities.getAncestorOfClass(JDialog.class, e.getOppositeComponent());
				if (jdialogParent == null || jdialogParent != menu) {
					menu.setVisible(false);
					menu.dispose();
					w.stopEditing();
				}
			}
		};
		menu.addFocusListener(focusAdapter);
		// The listener is attached to every nested JComponent, because focus usually sits on an
		// inner component rather than on the dialog.
		addFocusForAll(focusAdapter, menu.getContentPane());
		menu.setUndecorated(true);

		final JPanel panel = (JPanel) menu.getContentPane();
		panel.setBorder(BorderFactory.createEtchedBorder());

		final ComponentResizer resizer = new ComponentResizer();
		resizer.registerComponent(menu);

		return menu;
	}

	/**
	 * Recursion descends only through JComponent children; the starting component receives the
	 * listener whatever its type.
	 */
	private static void addFocusForAll(final FocusListener l, Component c) {
		c.addFocusListener(l);
		if (c instanceof JComponent) {
			for (Component comp : ((JComponent)c).getComponents()) {
				if (comp instanceof JComponent) {
					addFocusForAll(l, comp);
				}
			}
		}
	}

	/**
	 * A non-null checked value always produces a check box item; with null, an action that
	 * presents its own popup item supplies it, as the case-insensitive toggle does.
	 */
	public static void addActionToMenu(final JPopupMenu menu, final Action action, final Boolean checked) {
		JMenuItem menuItem;
		if (checked != null) {
			menuItem = new JCheckBoxMenuItem();
			menuItem.setSelected(checked);
		} else {
			if (action instanceof Presenter.Popup) {
				menuItem = ((Presenter.Popup)action).getPopupPresenter();
			} else {
				menuItem = new JMenuItem();
			}
		}
		// Binds the item's text, enabled state and clicks to the action.
		Actions.connect(menuItem, action, true);
		menu.add(menuItem);
	}

	/**
	 * Cut, copy and paste are always mapped; F2 for starting an edit and Delete are mapped only
	 * when an editable widget is given.
	 */
	public static void registerStandardKeys(JComponent comp, final IJCWidget.Editable widget) {
		final InputMap im = comp.getInputMap();
		if (widget != null) {
			im.put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), "f2"); //NOI18N
		}
		final ActionMap am = comp.getActionMap();
		final CutAction cutAction = SystemAction.get(CutAction.class);
		am.put(cutAction.getActionMapKey(), cutAction);
		final CopyAction copyAction = SystemAction.get(CopyAction.class);
		am.put(copyAction.getActionMapKey(), copyAction);
		final PasteAction pasteAction = SystemAction.get(PasteAction.class);
		am.put(pasteAction.getActionMapKey(), pasteAction);
		@SuppressWarnings("unchecked")
		final DeleteAction deleteAction = SystemAction.get(DeleteAction.class);

		if (widget != null) {
			am.put(deleteAction.getActionMapKey(), deleteAction);
			am.put("f2", new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent ae) {
					widget.startEdit();
				}
			});
		}
	}

	public static <T extends IJCWidget.Editable & IJCWidget> MouseListener createStartEditMouseListener(final T widget) {
		return new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				// On a double click the widget starts editing unless it has a Scriptable in its
				// lookup, is an AbstractWidget, and its double-click handler reports the click as
				// handled.
				if (MouseClickHandler.isDoubleClick(e)){
					final Scriptable s = widget.getLookup().lookup(Scriptable.class);
					if (s == null || !(widget instanceof AbstractWidget) || !((AbstractWidget)widget).handleOnDoubleClick()) {
						widget.startEdit();
					}
				}
			}
		};
	}

	/**
	 * Menu item that switches the field's expression to one operator; the item's label is the
	 * operator's display name.
	 */
	private static class OperatorChangeAction extends AbstractAction {

		private final DFResultSet rs;
		private final DFField field;
		private final DFOperator operator;
		private final Runnable run;

		public OperatorChangeAction(DFResultSet rs, DFField field, DFOperator operator, Runnable r) {
			this.rs = rs;
			this.field = field;
			this.operator = operator;
			this.run = r;
			this.putValue(AbstractAction.NAME, operator.getDisplayName());
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			updateOperatorInQuery(rs, field, operator, run);
		}
	}

	/**
	 * Menu item that opens the structure search options dialog for the field's single expression.
	 */
	private static class StructureOptionsChangeAction extends AbstractAction {

		private final DFResultSet rs;
		private final DFField field;
		/**
		 * Filled by isEnabled and read by actionPerformed, so isEnabled must have returned true
		 * before the action runs.
		 */
		private DFTermExpression expression;
		private StructureEntityCapability structureEntity;

		private StructureOptionsChangeAction(DFResultSet rs, DFField field) {
			this.rs = rs;
			this.field = field;
			this.putValue(AbstractAction.NAME, getMessage("NAME_StructureOptionsChange"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			showStructureOptionsDialogAndSet(rs, structureEntity, field, expression);
		}

		@Override
		public boolean isEnabled() {
			// Enabled only for exactly one usage of the field, on a structure entity, with an
			// operator that supports options; the checks also store the expression and entity for
			// actionPerformed.
			if (!super.isEnabled()) {
				return false;
			}
			final DFTermExpression queryFromRS = rs.getWorkingQuery();
			final List<DFTermExpression> expressionsWithField = DIFUtilities.findSimpleFieldUsagesInQuery(queryFromRS, field);
			if (expressionsWithField.size() != 1) {
				return false;
			}
			expression = expressionsWithField.get(0);
			final DFEntity entity = field.getEntity();
			if (!(entity instanceof StructureEntityCapability)) {
				LOGGER.log(Level.WARNING, "The entity ''{0}'' must be structure entity", entity);
				return false;
			}
			structureEntity = (StructureEntityCapability)entity;
			return structureEntity.supportsOptions(expression.getOperator());
		}
	}

	/**
	 * Check box item that toggles case-insensitive matching on the field's single expression.
	 */
	private static class CaseInsensitiveToggleAction extends AbstractAction implements Presenter.Popup {
		private final DFResultSet rs;
		private final DFField field;
		private final JCheckBoxMenuItem menuItem;
		/**
		 * Captured at construction, so the action edits the expression that existed when the menu
		 * was built; null when the field has no single usage.
		 */
		private final DFTermExpression term;

		public CaseInsensitiveToggleAction(DFResultSet rs, DFField field) {
			this.rs = rs;
			this.field = field;
			this.putValue(AbstractAction.NAME, getMessage("NAME_CaseInsensitiveToggleAction"));

			final DFTermExpression queryFromRS = rs.getWorkingQuery();
			final List<DFTermExpression> expressionsWithField = DIFUtilities.findSimpleFieldUsagesInQuery(queryFromRS, field);
			if (expressionsWithField.size() == 1) {
				this.term = expressionsWithField.get(0);
				final boolean caseInsensistive = Operators.isCaseInsensitive(term.getOptions());
				this.menuItem = new JCheckBoxMenuItem((String)this.getValue(AbstractAction.NAME), caseInsensistive);
			} else {
				this.term = null;
				this.menuItem = new JCheckBoxMenuItem((String)this.getValue(AbstractAction.NAME), false);
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Only reachable through an enabled item, and isEnabled requires a non-null term.
			assert this.term != null;
			Map<String,Object> options = new HashMap<>(term.getOptions());
			// The check box has already flipped by the time the action runs, so its current state
			// is the new setting.
			options.put("query.option.caseInsensitiveSearch", menuItem.isSelected());

			Object[] values = IJCCoreUtils.getValuesFromExpression(term);
			DFTermExpression newTerm = DFTermsFactory.createFieldOperatorValueExpr(
												term.getOperator(), field, options,
												values);
			DFTermExpression newMasterTerm = DIFUtilities.replaceSubExpression(rs.getWorkingQuery(), term, newTerm);
			setWorkingQueryOnBackground(rs, newMasterTerm, null, null, null);
		}

		@Override
		public JMenuItem getPopupPresenter() {
			return menuItem;
		}

		@Override
		public boolean isEnabled() {
			// Requires an operator that accepts more than one operand, so value-less operators do
			// not show an active toggle.
			return term != null && term.getOperator() != null && term.getOperator().getMaxOperands() > 1;
		}
	}

	/**
	 * Menu item that edits the chemical terms filter of the field's structure expression in a
	 * popup editor.
	 */
	static class ChemTermsChangeAction extends AbstractAction {
		private final DFResultSet rs;
		private final DFField field;

		public ChemTermsChangeAction(DFResultSet rs, DFField field) {
			this.rs = rs;
			this.field = field;
			this.putValue(AbstractAction.NAME, getMessage("NAME_StructureChemTermsChange"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			final String ct = getChemTermsFromStructureExpression(fieldExpression(rs, field));
			final StructureEntityCapability cap = (StructureEntityCapability)DIFUtilities.findCapability(field.getEntity(), StructureEntityCapability.class);

			final String chemTermExpr = ChemicalTermsFieldPanel.showChemTermsEditorPopup(ct,
					ChemicalTermsExpressionUtils.getJchemTableTypeForCT(field), cap);
			// A null result means the editor was cancelled, so the query is left alone.
			if (chemTermExpr != null) {
				updateChemTermInQuery(rs, field, chemTermExpr);
			}
		}

		/** {@inheritDoc } */
		@Override
		public boolean isEnabled() {
			if (DFEntities.isMarkushJChemEntity(field.getEntity())) {
				// ChemTerms are not applicable to JChem Markush entities
				return false;
			}
			return super.isEnabled();
		}

		/**
		 * Returns null unless the field appears exactly once, the same rule the other editing
		 * paths use.
		 */
		private static DFTermExpression fieldExpression(DFResultSet rs, DFField field) {
			final DFTermExpression queryFromRS = rs.getWorkingQuery();
			final List<DFTermExpression> expressionsWithField = DIFUtilities.findSimpleFieldUsagesInQuery(queryFromRS, field);
			if (expressionsWithField.size() != 1) {
				return null;
			}
			return expressionsWithField.get(0);
		}

		/**
		 * Silently does nothing when the field has no single usage or the entity lacks structure
		 * search support.
		 */
		static void updateChemTermInQuery(DFResultSet rs, DFField field, String chemTermExpr) {
			final DFTermExpression queryFromRS = rs.getWorkingQuery();
			DFTermExpression prev = fieldExpression(rs, field);
			if (prev == null) {
				return;
			}

			final DFEntity ety = field.getEntity();
			final StructureEntityCapability structCap = DIFUtilities.findCapability(ety, StructureEntityCapability.class);
			if (structCap == null) {
				return;
			}

			final DFOperator operator = prev.getOperator();
			Map<String, Object> options = prev.getOptions();
			JChemSearchOptions jchemOpts = (JChemSearchOptions) options.get("jchemSearchOptions");
			// A blank expression clears the filter by storing null rather than an empty string.
			jchemOpts.setChemTermsFilter(chemTermExpr.trim().isEmpty() ? null : chemTermExpr);
			jchemOpts = structCap.newJChemSearchOptionsFromOld(jchemOpts, operator);
			options = new HashMap<>(options);
			// A fresh options object receives a copy of the adjusted settings, so the new term
			// gets its own instance inside the copied map.
			final JChemSearchOptions newOpts = new JChemSearchOptions(jchemOpts.getSearchType());
			jchemOpts.clonecopy(newOpts);
			options.put("jchemSearchOptions", newOpts);

			Object[] values = IJCCoreUtils.getValuesFromExpression(prev);
			// The second value slot holds the chemical terms text, the same [structure, chemical
			// terms] layout that updateMoleculeInQuery builds.
			if (values.length >= 2) {
				values[1] = chemTermExpr;
			}
			final DFTermExpression newTerm = DFTermsFactory.createFieldOperatorValueExpr(operator, field, options, values);
			final DFTermExpression newMasterTerm = DIFUtilities.replaceSubExpression(queryFromRS, prev, newTerm);
			setWorkingQueryOnBackground(rs, newMasterTerm, null, null, null);
		}
	}

	public static boolean updateOperatorInQuery(final DFResultSet rs, final DFField field, final DFOperator operator, final Runnable runInAWT) {
		return updateOperatorInQueryImpl(rs, field, operator, runInAWT, null);
	}

	/**
	 * Test hook; invokeAfterRSUpdate runs after the result set changes, inside the background
	 * phase.
	 */
	@VisibleForTesting
	static boolean updateOperatorInQueryImpl(
			final DFResultSet rs,
			final DFField field,
			DFOperator operator,
			final Runnable runInAWT,
			final Runnable invokeAfterRSUpdate
	) {
		Preconditions.checkArgument(operator != null, "Can't update with null operator");

		final DFTermExpression queryFromRS = rs.getWorkingQuery();
		final List<DFTermExpression> expressionsWithField = DIFUtilities.findSimpleFieldUsagesInQuery(queryFromRS, field);
		// Several usages of the field are refused and false is returned; zero usages add a new
		// expression with the chosen operator.
		if (expressionsWithField.size() > 1) {
			return false;
		}
		final DFTermExpression prev = expressionsWithField.isEmpty() ? null : expressionsWithField.get(0);
		// Options are copied so the previous expression's map is never modified in place.
		Map<String, Object> options = prev == null ? new HashMap<String, Object>() :  new HashMap<>(prev.getOptions());
		// Structural operators need search options matching the operator, derived from the old
		// ones; a non-structure entity at this point raises IllegalArgumentException.
		if (Operators.getAllStructural(field).contains(operator)) {
			final DFEntity entity = field.getEntity();
			final StructureEntityCapability structCap = (StructureEntityCapability) DIFUtilities.findCapability(entity, StructureEntityCapability.class);
			if (structCap == null) {
				throw new IllegalArgumentException("The entity '" + entity + "' must be structure entity");
			}
			final JChemSearchOptions oldOptions = (JChemSearchOptions) options.get("jchemSearchOptions");
			final JChemSearchOptions newOptions = structCap.newJChemSearchOptionsFromOld(oldOptions, operator);
			options.put("jchemSearchOptions", newOptions);
		}
		final Object[] valuesArr;
		// Shortcut operators provide their own values and are unwrapped, so the stored expression
		// uses the underlying operator.
		if (operator instanceof Operators.ShortcutOperator) {
			final Operators.ShortcutOperator so = (Operators.ShortcutOperator) operator;
			operator = so.getOperator();
			valuesArr = so.getValues();
		} else {
			final List<Object> values = new ArrayList<>();
			if (prev != null) {
				final List<DFTerm> prevOperands = prev.getOperands();
				// Carries old values over, at most one fewer than the new operator's maximum
				// operand count, since operand 0 is the field. Example: old [field, 5] with a new
				// operator whose maximum is 2 keeps one value; a maximum of 1 keeps none.
				for (int i = 1; i < prevOperands.size() && values.size() < operator.getMaxOperands() - 1; i++) {
					DFTerm t = prevOperands.get(i);
					if (t instanceof DFTermValue) {
						String oldValueAsString = t.toString();
						int prevOperandsCount = prevOperands.size();

						// When the old operand count fits the new operator's range and it is not
						// structural, the old value's text is reparsed by the new operator, which
						// may split it into several values; otherwise the raw value is copied.
						if (prevOperandsCount <= operator.getMaxOperands() && prevOperandsCount >= operator.getMinOperands() && !Operators.getAllStructural(field).contains(operator)) {
							values.addAll(Arrays.asList(operator.parseOperands(field,
									oldValueAsString)));
						} else {
							values.add(((DFTermValue) t).getValue());
						}
					}
				}
			}
			valuesArr = values.toArray();
		}
		DFTermExpression newTerm = DFTermsFactory.createFieldOperatorValueExpr(operator, field, options, valuesArr);
		final DFTermExpression newWorkingQuery = prev == null
					? DIFUtilities.addNewExpression(queryFromRS, newTerm, rs.getDataTree())
					: DIFUtilities.replaceSubExpression(queryFromRS, expressionsWithField.get(0), newTerm);

		// The optional test callback runs as afterRSUpdate and runInAWT runs on the event thread
		// once the query is set.
		setWorkingQueryOnBackground(rs, newWorkingQuery, null, invokeAfterRSUpdate, runInAWT);
		return true;
	}

	private static void showStructureOptionsDialogAndSet(DFResultSet rs, StructureEntityCapability structureEntity, final DFField field, DFTermExpression expr) {
		final DFOperator operator = expr.getOperator();
		Map<String, Object> options = expr.getOptions();

		// Without a panel for this entity and operator, a warning is logged and no dialog is
		// shown.
		final QueryStructureOptionsPanel optionsPanel = QueryFactories.createStructureQueryOptionsPanel(field.getEntity(), operator);
		if (optionsPanel == null) {
			LOGGER.log(Level.WARNING, "Null structure options panel!");
			return;
		}
		JChemSearchOptions jchemOpts = (JChemSearchOptions) options.get("jchemSearchOptions");
		if (jchemOpts != null) {
			optionsPanel.initOptions(jchemOpts);
		}
		@SuppressWarnings("unchecked")
		final Map<String, Object> jchemExtraOpts = (Map<String, Object>) options.get("jchemSearchExtraOptions");
		if (jchemExtraOpts != null) {
			optionsPanel.initExtraOptions(jchemExtraOpts);
		}
		final String dlgTitle = getMessage("TITLE_Options");
		final DialogDescriptor dd = new DialogDescriptor(optionsPanel, dlgTitle, true, DialogDescriptor.OK_CANCEL_OPTION, DialogDescriptor.OK_OPTION, null);
		// Cancel leaves the query untouched; OK rebuilds the options from the operator's defaults
		// and then lets the panel overwrite them.
		if (DialogDisplayer.getDefault().notify(dd) == DialogDescriptor.OK_OPTION) {
			// The chemical terms filter is not edited by this panel, so it is taken from the old
			// options and put on the new defaults.
			final String prevChemTermsFilter = jchemOpts != null ? jchemOpts.getChemTermsFilter() : null;
			jchemOpts = structureEntity.defaultJChemSearchOptions(operator);
			jchemOpts.setChemTermsFilter(prevChemTermsFilter);
			options = new HashMap<>(options);
			options.put("jchemSearchOptions", jchemOpts);

			optionsPanel.defineOptions(jchemOpts);
			final Map<String, Object> extraOptions = optionsPanel.getExtraOptions();
			// Empty extra options are not stored, so any extra options already in the copied map
			// stay in place.
			if (!extraOptions.isEmpty()) {
				options.put("jchemSearchExtraOptions", extraOptions);
			}
			final Object[] values = IJCCoreUtils.getValuesFromExpression(expr);
			final DFTermExpression newTerm = DFTermsFactory.createFieldOperatorValueExpr(operator, field, options, values);
			final DFTermExpression newMasterTerm = DIFUtilities.replaceSubExpression(rs.getWorkingQuery(), expr, newTerm);
			setWorkingQueryOnBackground(rs, newMasterTerm, null, null, null);
		}
	}

	/**
	 * Non-structure renderers are ignored; structure renderers get the fixed layout, implicit
	 * hydrogens off and no popup menus.
	 */
	public static void tryToCustomizeStructureRenderer(Object renderer) {
		if (renderer instanceof StructureRendererCapability) {
			final StructureRendererCapability structRenderer = (StructureRendererCapability)renderer;
			structRenderer.setParams(DEFAULT_QUERY_PANEL_PARAMS);
			structRenderer.setImplicitH("off");
			structRenderer.setPopupMenusEnabled(false);
		}
	}

	/**
	 * Labels the query structure with a short summary of operator, similarity threshold and
	 * chemical terms presence.
	 */
	public static void tryToSetOperatorToStructureRenderer(Object renderer, DFTermExpression expr) {
		if (renderer instanceof StructureRendererCapability) {
			final StructureRendererCapability structRenderer = (StructureRendererCapability)renderer;
			final JChemSearchOptions jchemOpts = (JChemSearchOptions) expr.getOptions().get("jchemSearchOptions");
			final String ct = getChemTermsFromStructureExpression(expr);
			final String label = getStructureExprAsShortString(expr.getOperator(), jchemOpts, ct);
			structRenderer.setMolLabel(label);
		}
	}

	private static String getStructureExprAsShortString(DFOperator operator, JChemSearchOptions jchemOpts, String ct) {
		final StringBuilder buf = new StringBuilder(operator.getDisplayName());
		if (jchemOpts != null && operator == Operators.STRUCTURE_SIMILARITY) {
			// Stored as a dissimilarity threshold, so it is inverted for display. Example: a
			// threshold of 0.2 gives 0.8, shown as "(0.8)" with up to three decimals in the
			// default locale's format.
			final float similarity = 1 - jchemOpts.getDissimilarityThreshold();
			final DecimalFormat localizedFormat = new DecimalFormat("0.###");
			final String val = localizedFormat.format(similarity);
			buf.append(" (").append(val).append(")");
		}
		// Only the fact that a filter exists is shown, as a localized label, not the expression
		// itself.
		if (ct.length() > 0) {
			buf.append(" + ");
			buf.append(getMessage("LBL_ChemTermsFilterUser"));
		}
		return buf.toString();
	}

	private static String getChemTermsFromStructureExpression(DFTermExpression expr) {
		String chemTerms = "";
		// The chemical terms text sits in operand 2, after the field and the structure; a null
		// expression, fewer operands or a non-string value yield "".
		if (expr != null && expr.getOperands().size() >= 3) {
			final DFTerm operand = expr.getOperands().get(2);
			if (operand instanceof DFTermValue) {
				final Object value = ((DFTermValue)operand).getValue();
				if (value instanceof String) {
					chemTerms = (String)value;
				}
			}
		}
		return chemTerms;
	}

	/**
	 * Runs the execute-working-query action as if invoked on the view's root node; a null event is
	 * passed since no UI event triggered it.
	 */
	public static void executeQuery(DFView view) {
		final ExecuteWorkingQueryAction action = SystemAction.get(ExecuteWorkingQueryAction.class);
		final Node node = NodesConfig.newInstance(view).createRootNode();
		final Action cai = action.createContextAwareInstance(Lookups.singleton(node));
		cai.actionPerformed(null);
	}

	/**
	 * Depth-first list where each entity precedes its accepted fields and is listed only when at
	 * least one field is accepted; child vertices follow when recursive is true.
	 */
	public static List<? extends DFItem> acceptItems(DFDataTree.Vertex vertex, BindFieldAcceptor acceptor, boolean recursive) {
		final List<DFItem> items = new ArrayList<>();
		final List<? extends DFField> acceptedFields = acceptor.filterFields(DFFields.forVertex(vertex));
		if (!acceptedFields.isEmpty()) {
			items.add(vertex.getEntity());
		}
		items.addAll(acceptedFields);
		if (recursive) {
			for (DFDataTree.Edge e : vertex.getEdges()) {
				items.addAll(acceptItems(e.getDestination(), acceptor, recursive));
			}
		}
		return items;
	}

	/**
	 * Fills only the multimap; no flat list is collected.
	 */
	public static void acceptItemsAsTree(Multimap<DFEntity, DFField> entityToFields, DFDataTree.Vertex vertex, BindFieldAcceptor acceptor, boolean recursive) {
		acceptItemsAsTreeAndList(entityToFields, null, vertex, acceptor, recursive);
	}

	public static void acceptItemsAsTreeAndList(Multimap<DFEntity, DFField> entityToFields, List<DFItem> listCollector,
                                                DFDataTree.Vertex vertex, BindFieldAcceptor acceptor, boolean recursive) {
		// The recursive flag is passed to DFFields.forVertex here, while the walk over edges below
		// always visits every child vertex.
		final List<? extends DFField> acceptedFields = acceptor.filterFields(DFFields.forVertex(vertex, recursive));
		if (!acceptedFields.isEmpty()) {
			entityToFields.putAll(vertex.getEntity(), acceptedFields);
			// The optional list mirrors acceptItems' layout: the entity followed by its accepted
			// fields.
			if (listCollector != null) {
				listCollector.add(vertex.getEntity());
				listCollector.addAll(acceptedFields);
			}
		}
		for (DFDataTree.Edge e : vertex.getEdges()) {
			acceptItemsAsTreeAndList(entityToFields, listCollector, e.getDestination(), acceptor, recursive);
		}
	}

	public static List<? extends DFField> getNumericFields(final DFDataTree tree, boolean recursive) {
		final List<? extends DFItem> items = acceptItems(tree.getRootVertex(),
				SupportedTypesBindFieldAcceptor.NUMERIC_TYPES_BFA, recursive);
		final List<DFField> fields = new ArrayList<>();
		// Entity entries that acceptItems interleaves are dropped, leaving only the numeric
		// fields.
		for (DFItem item : items) {
			if (item instanceof DFField) {
				fields.add((DFField) item);
			}
		}
		return fields;
	}

	public static List<? extends DFField> getAllFields(final DFDataTree dataTree) {
		return DFFields.forVertex(dataTree.getRootVertex());
	}

	public static void addActionToMenu(JPopupMenu menu, Class<? extends SystemAction> actionClass) {
		addActionToMenu(menu, SystemAction.get(actionClass));
	}

	public static void addActionToMenu(JPopupMenu menu, Action action) {
		JMenuItem menuItem = new JMenuItem();
		// System actions that have an icon show it, with a generated grayed icon for the disabled
		// state.
		if (action instanceof SystemAction) {
			final SystemAction sa = (SystemAction)action;
			final Icon icon = sa.getIcon();
			if (icon != null) {
				final Icon disabledIcon = ImageUtilities.createDisabledIcon(icon);
				menuItem.setIcon(icon);
				menuItem.setDisabledIcon(disabledIcon);
			}
		}
		Actions.connect(menuItem, action, true);
		menu.add(menuItem);
	}

	/**
	 * Covers only the five renderer-backed widget types; any other type raises
	 * IllegalArgumentException.
	 */
	public static <T> WidgetSettingsWithRenderer<T> createWidgetSettingsWithRenderer(String widgetTypeId) {
		final WidgetTypeId type = WidgetTypeId.findType(widgetTypeId);
		switch (type) {
			case DATE_PANE_WIDGET:
				return new WidgetSettingsWithRenderer<>(new DateWidget());
			case MOLECULE_PANE_WIDGET:
				return new WidgetSettingsWithRenderer<>(new MolWidget());
			case TEXT_AREA_WIDGET:
				return new WidgetSettingsWithRenderer<>(new TextAreaWidget());
			case TEXT_FIELD_WIDGET:
				return new WidgetSettingsWithRenderer<>(new TextBoxWidget());
			case WEB_BROWSER_WIDGET:
				return new WidgetSettingsWithRenderer<>(new WebBrowserWidget());
		}
		throw new IllegalArgumentException("Unexpected factory " + type.getTypeId());
	}

	/**
	 * Covers only the check box and list widgets; any other type raises IllegalArgumentException.
	 */
	public static WidgetSettings createWidgetSettings(String widgetTypeId) {
		final WidgetTypeId type = WidgetTypeId.findType(widgetTypeId);
		switch (type) {
			case CHECKBOX_WIDGET:
				return new WidgetSettings(new CheckBoxWidget());
			case LIST_WIDGET:
				return new WidgetSettings(new ListWidget());
		}
		throw new IllegalArgumentException("Unexpected factory " + type.getTypeId());
	}

	private static String getMessage(String key, Object...params) {
		return NbBundle.getMessage(CommonWidgetsUtils.class, key, params);
	}

	public static void notifyErrorWhenSettingValue(Exception exc) {
		// The message uses the root cause text, is logged at INFO with the full exception and is
		// shown in an info dialog.
		final String cause = ErrorNotifier.getRootCause(exc);
		final String msg = NbBundle.getMessage(CommonWidgetsUtils.class, "MSG_ErrorWhileSettingValue", cause);
		LOGGER.log(Level.INFO, msg, exc);
		Dialogs.showInfo(msg);
	}

	public static void addLayerSubmenu(JPopupMenu menu, DatasetType fgDatasetType, final Callback<DatasetType> callback) {
		// The button group makes the two layer choices mutually exclusive.
		final ButtonGroup foregroundBG = new ButtonGroup();
		final JMenuItem fgSelectionItem = createLayerItem("CommonWidgetsUtils.Menu.Data.Selection", DatasetType.SELECTION, callback);
		final JMenuItem fgCurrentResultsItem = createLayerItem("CommonWidgetsUtils.Menu.Data.CurrentResults", DatasetType.CURRENT_RESULTS, callback);

		foregroundBG.add(fgSelectionItem);
		foregroundBG.add(fgCurrentResultsItem);
		// The item matching the current type starts selected; a type other than these two is
		// treated as a programming error.
		switch (fgDatasetType) {
			case SELECTION:
				fgSelectionItem.setSelected(true);
				break;
			case CURRENT_RESULTS:
				fgCurrentResultsItem.setSelected(true);
				break;
			default:
				throw new AssertionError("Invalid foreground DatasetType: " + fgDatasetType);
		}

		final JMenu fgLayerMenu = new JMenu(getMessage("CommonWidgetsUtils.Menu.Data"));
		fgLayerMenu.add(fgSelectionItem);
		fgLayerMenu.add(fgCurrentResultsItem);

		menu.add(fgLayerMenu);
	}

	private static JMenuItem createLayerItem(String bundleKey, final DatasetType datasetType, final Callback<DatasetType> callback) {
		final JRadioButtonMenuItem item = new JRadioButtonMenuItem(getMessage(bundleKey));
		item.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Each item reports its own fixed dataset type, whatever the current selection is.
				callback.apply(datasetType);
			}
		});
		return item;
	}

	public static SelectionDescription getWidgetSelection(final SelectionDescription selection, final DatasetType datasetType) {
		final SelectionDescription widgetSelection;
		// SELECTION narrows to the sub-selection; CURRENT_RESULTS uses the whole given selection;
		// any other type is an AssertionError.
		switch (datasetType) {
			case SELECTION:
				widgetSelection = selection.getSubSelection();
				break;
			case CURRENT_RESULTS:
				widgetSelection = selection;
				break;
			default:
				throw new AssertionError("Invalid DatasetType: " + datasetType);
		}
		return widgetSelection;
	}

	public static SelectionDescription getRelativeSelection(final SelectionDescription selection, final DatasetType datasetType) {
		final SelectionDescription relativeSelection;
		// Same mapping as getWidgetSelection, but SELECTION yields the relative sub-selection.
		switch (datasetType) {
			case SELECTION:
				relativeSelection = selection.getRelativeSubSelection();
				break;
			case CURRENT_RESULTS:
				relativeSelection = selection;
				break;
			default:
				throw new AssertionError("Invalid DatasetType: " + datasetType);
		}
		return relativeSelection;
	}

	public static void setDeleteAction(JComponent comp, Action action) {
		@SuppressWarnings("unchecked") final DeleteAction deleteAction = SystemAction.get(DeleteAction.class);
		// Delete is bound to the system delete action's map key, but that key is mapped to the
		// given action, so Delete runs the supplied action in this component.
		comp.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), deleteAction.getActionMapKey());
		comp.getActionMap().put(deleteAction.getActionMapKey(), action);
	}

	public static boolean areDataEditable(final DFResultSet resultSet, final DFField field) {
		// A null result set means no data is loaded, so nothing is editable.
		if (resultSet == null) {
			return false;
		}
		final DFLockable rsLockable = DIFUtilities.getLockable(resultSet);
		final DFLockable edpLockable = DIFUtilities.getLockable(DFEntityDataProviders.find(field.getEntity()));
		// Editing needs both the result set and the entity's data provider unlocked, a field with
		// editable values, and a field that is not a relation.
		return !rsLockable.isLocked() && !edpLockable.isLocked()
				&& DFFields.hasEditableValues(field) && !DFFields.isRelationField(field);
	}

	/**
	 * Dialog used as the floating query editor; both setLocation overloads shift it so it stays on
	 * the screen that contains the requested point.
	 */
	private static class QueryPopupMenu extends JDialog {

		public QueryPopupMenu() {
			super();
		}

		@Override
		public void setLocation(Point p) {
			setLocationOnScreen(p);
		}

		@Override
		public void setLocation(int x, int y) {
			setLocationOnScreen(new Point(x, y));
		}

		private void setLocationOnScreen(Point p) {
			final Point point = getComponentLocation(p);
			super.setLocation(point.x, point.y);
		}

		/**
		 * Returns null when no screen contains the point, and the window position is then left
		 * unadjusted.
		 */
		private Rectangle getScreenBounds(final Point point) {
			final GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			final Rectangle mainScreenBounds = ge.getMaximumWindowBounds();

			for (GraphicsDevice gd : ge.getScreenDevices()) {
				final GraphicsConfiguration gc = gd.getDefaultConfiguration();
				final Rectangle screenBounds = gc.getBounds();
				if (screenBounds.contains(point)) {
					// On the screen whose origin matches the maximum window bounds, those bounds
					// are used, so the usable area excludes the insets that getMaximumWindowBounds
					// leaves out.
					if (mainScreenBounds.x == screenBounds.x && mainScreenBounds.y == screenBounds.y) {
						return mainScreenBounds;
					}
					return screenBounds;
				}
			}
			return null;
		}

		private Point getComponentLocation(final Point point) {
			final Rectangle screenBounds = getScreenBounds(point);
			if (screenBounds == null) {
				return point;
			}
			// Offsets within the screen, used to test whether the dialog's right or bottom edge
			// would overflow it.
			final Point virtualPoint = new Point(
					Math.abs(point.x - screenBounds.x),
					Math.abs(point.y - screenBounds.y));

			final Point result = new Point(point);
			// Shifts left or up by the overflow. Example: screen width 1920 at x=0, requested
			// x=1800, dialog width 400: 1800+400=2200 exceeds 1920 by 280, so x becomes 1520.
			if (virtualPoint.x + getWidth() > screenBounds.width) {
				result.x -= virtualPoint.x + getWidth() - screenBounds.width;
			}
			if (virtualPoint.y + getHeight() > screenBounds.height) {
				result.y -= virtualPoint.y + getHeight() - screenBounds.height;
			}
			return result;
		}
	}
}
