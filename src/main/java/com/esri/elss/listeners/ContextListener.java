/*
 * Receives the context type that IndoorsManager forwards when path snapping is enabled.
 */
package com.esri.elss.listeners;

import com.norlavik.locator.ContextType;

public interface ContextListener {

    void contextUpdated(ContextType contextType);

}
