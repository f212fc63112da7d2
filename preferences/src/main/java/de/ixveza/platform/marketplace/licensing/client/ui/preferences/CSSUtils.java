/*
 * Helpers for styling SWT widgets with the e4 CSS engine: widgets are tagged with class names and
 * ids stored as widget data, and init parses a style sheet and applies it to a composite's
 * subtree.
 */
package de.ixveza.platform.marketplace.licensing.client.ui.preferences;

import com.yattasolutions.platform.marketplace.client.MarketplaceClientErrorHandler;
import com.yattasolutions.platform.marketplace.client.MarketplaceClientPlugin;

import java.io.InputStream;

import org.eclipse.e4.ui.css.core.engine.CSSEngine;
import org.eclipse.e4.ui.css.core.engine.CSSErrorHandler;
import org.eclipse.e4.ui.css.swt.engine.CSSSWTEngineImpl;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Widget;

public class CSSUtils {
	
	/**
	 * Widget data keys that the e4 CSS engine reads for class and id selectors.
	 */
	static final public String CLASS = "org.eclipse.e4.ui.css.CssClassName";
	static final public String ID = "org.eclipse.e4.ui.css.id";
	
	public static void init(Composite parent, InputStream inputStream) {
		// Any failure while creating the engine, parsing or applying is logged and swallowed,
		// leaving the widgets unstyled.
		try {
			CSSEngine engine = new CSSSWTEngineImpl(MarketplaceClientPlugin.getDisplay());
	        engine.parseStyleSheet(inputStream);
			engine.setErrorHandler(new CSSErrorHandler() {
				
				@Override
				public void error(Exception e) {
					MarketplaceClientErrorHandler.logError(
							"Error in CSS engine while applying styles.", e);
				}
			});

	        // true applies styles to all descendants as well.
	        engine.applyStyles(parent, true);
		} catch (Exception e) {
			MarketplaceClientErrorHandler.logError("Error creating CSS engine.", e);
		}
	}
	
	public static Widget addClass(Widget element, String className) {
		return addClass(element, className, false);
	}
	
	/**
	 * Classes are space-separated: existing data "headline" plus "bold" gives "headline bold";
	 * with overwrite or no existing data only the new name is stored. Existing data must be a
	 * String or the cast throws. Returns the widget for chaining.
	 */
	public static Widget addClass(Widget element, String className, boolean overwrite) {
		Object data = element.getData(CSSUtils.CLASS);
		String newClass = "";
		if(overwrite || data == null) {
			newClass = className;
		} else {
			newClass = ((String) data) + " " + className;
		}
        element.setData(CSSUtils.CLASS, newClass);

		return element;
	}
	
	/**
	 * Replaces any previous id.
	 */
	public static Widget addId(Widget element, String id) {
        element.setData(CSSUtils.ID, id);

		return element;
	}
}
