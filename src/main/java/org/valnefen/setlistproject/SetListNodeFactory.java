/*
 * Supplies the children shown under a set-list project's node. It is registered for the
 * "set-list-project" type, and ProjectNode in SetListProject reads factories from
 * "Projects/set-list-project/Nodes". The list has at most one key, a SetsNode over the project's
 * sets folder, which node wraps in a FilterNode.
 */
package org.valnefen.setlistproject;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeListener;

import org.valnefen.setlistproject.nodes.SetsNode;
import org.netbeans.api.project.Project;
import org.netbeans.spi.project.ui.support.NodeFactory;
import org.netbeans.spi.project.ui.support.NodeList;
import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObject;
import org.openide.nodes.FilterNode;
import org.openide.nodes.Node;

@NodeFactory.Registration(projectType = "set-list-project")
public class SetListNodeFactory implements NodeFactory {

    @Override
    public NodeList<?> createNodes(Project project) {
        SetListProject p = project.getLookup().lookup(SetListProject.class);
        // Checked only when assertions are enabled. Otherwise a project without SetListProject in
        // its lookup passes null on.
        assert p != null;
        return new SetListNodeList(p);
    }

    private class SetListNodeList implements NodeList<Node> {
        SetListProject project;

        public SetListNodeList(SetListProject project) {
            this.project = project;
        }

        @Override
        public List<Node> keys() {
            // When the sets folder does not exist, the list stays empty and no sets node appears.
            FileObject setsFolder = project.getProjectDirectory().getFileObject(SetListProject.SETS_FOLDER);
            List<Node> result = new ArrayList<>();
            if (setsFolder != null) {
                try {
                    result.add(new SetsNode(DataObject.find(setsFolder).getNodeDelegate(), project));
                } catch(Exception e) {
                    // A failure to find or wrap the folder is printed, and an empty list is
                    // returned.
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        public Node node(Node node) {
            return new FilterNode(node);
        }

        @Override
         public void addNotify() {
        }

        @Override
        public void removeNotify() {
        }

        @Override
        public void addChangeListener(ChangeListener cl) {
        }

        @Override
        public void removeChangeListener(ChangeListener cl) {
        }
    }


}
