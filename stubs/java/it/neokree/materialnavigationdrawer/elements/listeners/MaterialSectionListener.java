// Stand-in for MaterialNavigationDrawer's MaterialSectionListener: own minimal implementation for this app's callers.
package it.neokree.materialnavigationdrawer.elements.listeners;

import it.neokree.materialnavigationdrawer.elements.MaterialSection;

/**
 * Called when a drawer section is clicked.
 */
public interface MaterialSectionListener {

    void onClick(MaterialSection section);
}
