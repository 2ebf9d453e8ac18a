/* Stand-in for the host application's forms model (not available): written from this project's callers. */
package com.chemaxon.ijc.form.api;

public class MolWidget extends AbstractSingleFieldWidgetWithRenderer {
}
