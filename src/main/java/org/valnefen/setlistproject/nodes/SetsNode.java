/*
 * Wraps an existing node so it shows as the project's sets folder, keeping the wrapped node's
 * children and adding the owning project to its lookup. Copy, cut, delete and rename are refused
 * through the capability checks, and the matching entries are also stripped from the context menu.
 * The icon is the wrapped node's own icon with a small set-list badge overlaid, and the display
 * name always comes from the bundle label.
 */
package org.valnefen.setlistproject.nodes;

import java.awt.Image;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.swing.Action;

import org.valnefen.setlistproject.SetListProject;
import org.openide.loaders.DataObjectNotFoundException;
import org.openide.nodes.FilterNode;
import org.openide.nodes.Node;
import org.openide.util.ImageUtilities;
import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;
import org.openide.util.lookup.ProxyLookup;

public class SetsNode extends FilterNode {

	private final static String SET_LIST_ICON_PATH = "org/valnefen/setlistproject/icons/setlist10.png";
	/**
	 * Loaded once when the class initializes and shared by every instance's icon merge.
	 */
	private final static Image SET_LIST_ICON = ImageUtilities.loadImage(SET_LIST_ICON_PATH);

	final SetListProject project;

	public SetsNode(Node node, SetListProject project) throws DataObjectNotFoundException {
		// FilterNode.Children mirrors the wrapped node's children, and the proxy lookup exposes
		// the project alongside everything the wrapped node already offers.
		super(node, new FilterNode.Children(node), new ProxyLookup(new Lookup[]{Lookups.singleton(project), node.getLookup()}));
		this.project = project;
	}

	@Override
	public boolean canCopy() {
		return false;
	}

	@Override
	public boolean canCut() {
		return false;
	}
	
	@Override
	public boolean canDestroy() {
		return false;
	}

	@Override
	public boolean canRename() {
		return false;
	}
	
	@Override
	public Action[] getActions(boolean context) {
		ArrayList<Action> retVal = new ArrayList<>(Arrays.asList(super.getActions(context)));
		// Drop the copy, cut, delete and rename actions, matched by their display names
		for(Iterator<Action> iter = retVal.iterator(); iter.hasNext(); ) {
			Action action = iter.next();
			// Null entries act as menu separators, so they are kept rather than matched.
			if(action == null)
				continue;
			// The cases match the labels including their '&' mnemonic markers, so an action
			// labelled any other way stays in the menu.
			switch(action.getValue(Action.NAME).toString()) { 
				case "Cop&y":
				case "Cu&t":
				case "&Delete":
				case "Rename...":
					iter.remove();
					break;
			}
		}
		return retVal.toArray(new Action[0]);
	}
	
	@Override
	public Image getIcon(int type) {
		Image defaultImage = super.getIcon(type);
		// The badge's top-left corner is placed at offset (6, 6) on the base icon.
		return ImageUtilities.mergeImages(defaultImage, SET_LIST_ICON, 6, 6);
	}

	@Override
	public Image getOpenedIcon(int type) {
		// Expanded and collapsed states use the same merged icon.
		return getIcon(type);
	}

	@Override
	public String getDisplayName() {
		return Bundle.LBL_SetsFolder();
	}
}
