/*
 * Models one set-list project directory for the IDE and gathers its services in one lookup. The
 * lookup is built on first use. It holds the action provider, the copy, delete and rename
 * operations, project information, sources, the logical view, and a Properties object read from
 * setlistproj/project.properties. That Properties object is a NotifyProperties, so any changed
 * value marks the project modified, and the IDE then has SetListProjectFactory.saveProject write
 * it back. Installer edits it as editors open and close. Loading also reopens, on the Swing
 * thread, the files listed under OPEN_FILES_KEY.
 */
package org.valnefen.setlistproject;

import java.awt.Image;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;
import org.netbeans.api.project.Project;
import org.netbeans.api.project.ProjectInformation;
import org.netbeans.api.project.SourceGroup;
import org.netbeans.api.project.Sources;
import org.netbeans.spi.project.ActionProvider;
import org.netbeans.spi.project.CopyOperationImplementation;
import org.netbeans.spi.project.DeleteOperationImplementation;
import org.netbeans.spi.project.MoveOrRenameOperationImplementation;
import org.netbeans.spi.project.ProjectState;
import org.netbeans.spi.project.ui.LogicalViewProvider;
import org.netbeans.spi.project.ui.support.CommonProjectActions;
import org.netbeans.spi.project.ui.support.DefaultProjectOperations;
import org.netbeans.spi.project.ui.support.NodeFactorySupport;
import org.openide.cookies.OpenCookie;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataFolder;
import org.openide.loaders.DataObjectNotFoundException;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.FilterNode;
import org.openide.nodes.Node;
import org.openide.util.ImageUtilities;
import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;
import org.openide.util.lookup.ProxyLookup;

public class SetListProject implements Project {
    /**
     * Key for a comma-separated list of open files, each given as a path relative to the project
     * directory.
     */
    public final static String OPEN_FILES_KEY = "OpenFiles";
    /**
     * Name of the metadata folder whose presence makes a directory a project. The properties file
     * also lives in it.
     */
    public final static String PROJECT_FILE = "setlistproj";
    public final static String SETS_FOLDER = "sets";
    public final static String PROJECT_PROPFILE = "project.properties";
    public final static String SET_LIST_SOURCE_GROUP = "setlists";
    public final static String ICON = "org/valnefen/setlistproject/icons/SetList.png";

    private final FileObject projectDir;
    private final ProjectState state;
    private Lookup lkp;

    public SetListProject(FileObject dir, ProjectState state) {
        this.projectDir = dir;
        this.state = state;
    }

    @Override
    public FileObject getProjectDirectory() {
        return projectDir;
    }

    public String getProjectName() {
        return projectDir.getName();
    }

    @Override
    public Lookup getLookup() {
        // Built once and reused, so loadProperties runs once per project object and every caller
        // sees the same Properties instance.
        if (lkp == null) {
            lkp = Lookups.fixed(
                    this,
                    new ActionProviderImpl(),
                    new SetListDeleteOperation(this),
                    new SetListCopyOperation(this),
                    new SetListRenameOperation(this),
                    loadProperties(),
                    new Info(),
                    new SetListProjectSources(),
                    new SetListProjectLogicalView(this)
            );
        }
        return lkp;
    }

    private class Info implements ProjectInformation {

        @Override
        public String getName() {
            // Name and display name are both the project directory's name.
            return getProjectDirectory().getName();
        }

        @Override
        public String getDisplayName() {
            return getName();
        }

        @Override
        public Icon getIcon() {
            return new ImageIcon(ImageUtilities.loadImage(ICON));
        }

        @Override
        public Project getProject() {
            return SetListProject.this;
        }

        @Override
        public void addPropertyChangeListener(PropertyChangeListener pl) {
        }

        @Override
        public void removePropertyChangeListener(PropertyChangeListener pl) {
        }

    }

    private Properties loadProperties() {
        // Resolves to setlistproj/project.properties under the project directory.
        FileObject fob = projectDir.getFileObject(PROJECT_FILE + "/" + PROJECT_PROPFILE);
        // Created even when the file is absent, so the lookup always holds a Properties object,
        // which is empty in that case.
        Properties properties = new NotifyProperties(state);
        if (fob != null) {
            try {
                try (InputStream in = fob.getInputStream()) {
                    properties.load(in);
                }
                if (properties.containsKey(OPEN_FILES_KEY)) {
                    // Reopening is queued on the Swing thread and runs after this method returns.
                    // Each listed path is resolved against the project directory. Files that do
                    // not exist are skipped, and so are files without an OpenCookie. Example:
                    // "sets/a.set,sets/b.set" opens both files if they exist.
                    SwingUtilities.invokeLater(() -> Arrays.asList(properties.getProperty(OPEN_FILES_KEY).split(",")).forEach(f -> {
                        try {
                            File file = new File(FileUtil.toFile(projectDir), f);
                            if (file.exists()) {
                                OpenCookie openCookie = FileUtil.toFileObject(file).getLookup().lookup(OpenCookie.class);
                                if (Objects.nonNull(openCookie)) {
                                    openCookie.open();
                                }
                            }
                        } catch(Exception e1) {
                            // If one file fails to open, the failure is logged and the remaining
                            // files are still tried.
                            Logger.getLogger(SetListProject.class).info("Could not open previously opened file", e1);
                        }
                    }));
                }
            } catch (Exception e) {
                // A read failure is logged only at debug level. The returned properties keep
                // whatever load had read up to that point.
                Logger.getLogger(getClass()).debug(e);
            }
        }
        return properties;
    }

    /**
     * Marks the project modified whenever put changes a value, so the IDE later calls saveProject.
     * For example, old null and new "x" marks it, "a" to "a" does not, and "a" to "b" does. Entries
     * read by load are not changes and do not mark it.
     */
    private static class NotifyProperties extends Properties {
        private final ProjectState state;
        /**
         * True only while load runs, so puts made during reading are not counted as changes.
         */
        private boolean loading;

        NotifyProperties(ProjectState state) {
            this.state = state;
        }

        @Override
        public synchronized void load(InputStream in) throws IOException {
            loading = true;
            try {
                super.load(in);
            } finally {
                loading = false;
            }
        }

        @Override
        public Object put(Object key, Object val) {
            Object result = super.put(key, val);
            // A change means that exactly one of the old and new values is null, or that both are
            // set and differ by equals.
            if (!loading && (result == null != (val == null) || (result != null && val != null && !val.equals(result)))) {
                state.markModified();
            }
            return result;
        }
    }

    /**
     * Returns the named child of the project directory. When it is absent and create is true, the
     * folder is created. If creation throws, the error is printed and null is returned, as it also
     * is when the folder is absent and create is false.
     */
    public FileObject getFolderWithName(String name, boolean create) {
        FileObject result = projectDir.getFileObject(name);
        if (result == null && create) {
            try {
                result = projectDir.createFolder(name);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        return result;
    }

    private final class ActionProviderImpl implements ActionProvider {
        /**
         * These three commands are the only ones handled, and isActionEnabled rejects any other.
         */
        private String[] supported = new String[] {
            ActionProvider.COMMAND_DELETE,
            ActionProvider.COMMAND_COPY,
            ActionProvider.COMMAND_RENAME

        };

        @Override
        public String[] getSupportedActions() {
            return supported;
        }

        @Override
        public void invokeAction(String action, Lookup lookup) throws IllegalArgumentException {
            // Commands are compared ignoring case and passed to the IDE's default project
            // operations. An unknown command does nothing here.
            if (action.equalsIgnoreCase(COMMAND_DELETE)) {
                DefaultProjectOperations.performDefaultDeleteOperation(SetListProject.this);
            } else if (action.equalsIgnoreCase(COMMAND_COPY)) {
                DefaultProjectOperations.performDefaultCopyOperation(SetListProject.this);
            } else if (action.equalsIgnoreCase(COMMAND_RENAME)) {
                // The rename is given the current name followed by " Copy"; for example, "Gigs"
                // gives "Gigs Copy".
                DefaultProjectOperations.performDefaultRenameOperation(SetListProject.this, getProjectName() + " Copy");
            }
        }

        @Override
        public boolean isActionEnabled(String command, Lookup lookup) throws IllegalArgumentException {
            switch (command) {
                case COMMAND_DELETE:
                    return true;
                case COMMAND_COPY:
                    return true;
                case COMMAND_RENAME:
                    return true;
                default:
                    // Any other command raises an error instead of being reported as disabled.
                    throw new IllegalArgumentException(command);
            }
        }
    }

    /**
     * This operation and the delete and copy operations below report the same files: the sets
     * folder as data and the setlistproj folder as metadata. Their notify methods do nothing.
     */
    private final class SetListRenameOperation implements MoveOrRenameOperationImplementation {
        private final SetListProject project;
        private final FileObject projectDir;

        public SetListRenameOperation(SetListProject project) {
            this.project = project;
            this.projectDir = project.getProjectDirectory();
        }

        @Override
        public void notifyRenamed(String string) throws IOException {
        }

        @Override
        public void notifyRenaming() throws IOException {
        }

        @Override
        public void notifyMoved(Project prjct, File file, String string) throws IOException {
        }

        @Override
        public void notifyMoving() throws IOException {
        }

        @Override
        public List<FileObject> getDataFiles() {
            List<FileObject> dataFiles = new ArrayList<>();
            dataFiles.add(projectDir.getFileObject(SetListProject.SETS_FOLDER));
            return dataFiles;
        }

        @Override
        public List<FileObject> getMetadataFiles() {
            List<FileObject> dataFiles = new ArrayList<>();
            dataFiles.add(projectDir.getFileObject(SetListProject.PROJECT_FILE));
            return dataFiles;
        }

    }

    /**
     * Reports the same data and metadata folders as the rename operation.
     */
    private final class SetListDeleteOperation implements DeleteOperationImplementation {
        private final SetListProject project;
        private final FileObject projectDir;

        public SetListDeleteOperation(SetListProject project) {
            this.project = project;
            this.projectDir = project.getProjectDirectory();
        }

        @Override
        public void notifyDeleting() throws IOException {
        }

        @Override
        public void notifyDeleted() throws IOException {
        }

        @Override
        public List<FileObject> getDataFiles() {
            List<FileObject> dataFiles = new ArrayList<>();
            dataFiles.add(projectDir.getFileObject(SetListProject.SETS_FOLDER));
            return dataFiles;
        }

        @Override
        public List<FileObject> getMetadataFiles() {
            List<FileObject> dataFiles = new ArrayList<>();
            dataFiles.add(projectDir.getFileObject(SetListProject.PROJECT_FILE));
            return dataFiles;
        }
    }

    /**
     * Reports the same data and metadata folders as the rename operation.
     */
    private final class SetListCopyOperation implements CopyOperationImplementation {
        private final SetListProject project;
        private final FileObject projectDir;

        public SetListCopyOperation(SetListProject project) {
            this.project = project;
            this.projectDir = project.getProjectDirectory();
        }

        @Override
        public List<FileObject> getDataFiles() {
            List<FileObject> dataFiles = new ArrayList<>();
            dataFiles.add(projectDir.getFileObject(SetListProject.SETS_FOLDER));
            return dataFiles;
        }

        @Override
        public List<FileObject> getMetadataFiles() {
            List<FileObject> dataFiles = new ArrayList<>();
            dataFiles.add(projectDir.getFileObject(SetListProject.PROJECT_FILE));
            return dataFiles;
        }

        @Override
        public void notifyCopying() throws IOException {
        }

        @Override
        public void notifyCopied(Project prjct, File file, String string) throws IOException {
        }

    }

    /**
     * Implements the visual representation of project in Netbeans
     *
     */
    private class SetListProjectLogicalView implements LogicalViewProvider {
        private final SetListProject project;

        public SetListProjectLogicalView(SetListProject project) {
            this.project = project;
        }

        /**
         * Wraps the project folder's own node in a ProjectNode. If that fails, the error is
         * printed and a bare leaf node is shown instead.
         */
        @Override
        public Node createLogicalView() {
            try {
                FileObject projectDir = project.getProjectDirectory();
                DataFolder projectFolder = DataFolder.findFolder(projectDir);
                Node projFolderNode = projectFolder.getNodeDelegate();
                return new ProjectNode(projFolderNode, project);
            } catch (Exception e) {
                e.printStackTrace();
                return new AbstractNode(Children.LEAF);
            }
        }

        @Override
        public Node findPath(Node node, Object o) {
            // Always returns null, so this view never locates a node for a given object.
            return null;
        }

    }

    // Actionlist that matches with project context menu from Netbeans
    private final class ProjectNode extends FilterNode {
        final SetListProject project;

        /**
         * Children come from every NodeFactory registered under this path, such as
         * SetListNodeFactory. The lookup puts the project ahead of the folder node's lookup, so a
         * search for the project finds this one.
         */
        public ProjectNode(Node node, SetListProject project) throws DataObjectNotFoundException {
            super(node, NodeFactorySupport.createCompositeChildren(project, "Projects/set-list-project/Nodes"),
                    new ProxyLookup(new Lookup[]{Lookups.singleton(project), node.getLookup()
            }));
            this.project = project;
        }

        @Override
        public Image getIcon(int type) {
            return ImageUtilities.loadImage(ICON);
        }

        @Override
        public Action[] getActions(boolean context) {
            // The context menu offers exactly these five actions, in this order.
            return new Action[]{
                CommonProjectActions.newFileAction(),
                CommonProjectActions.copyProjectAction(),
                CommonProjectActions.deleteProjectAction(),
                CommonProjectActions.closeProjectAction(),
                CommonProjectActions.renameProjectAction()
            };
        }

        @Override
        public String getDisplayName() {
            return project.getProjectDirectory().getName();
        }

        @Override
        public Image getOpenedIcon(int type) {
            // The opened and closed states use the same icon.
            return getIcon(type);
        }
    }

    /**
     * Source group rooted at the sets folder; the root is resolved lazily by getRootFolder.
     */
    private final class SetListProjectSourceGroup implements SourceGroup {
        private EventListenerList listeners = new EventListenerList();

        private FileObject rootFolder;
        private Icon icon;
        private String displayName;
        private String name;

        public SetListProjectSourceGroup(String name, String displayName, Icon icon, FileObject rootFolder) {
            this.name = name;
            this.displayName = displayName;
            this.icon = icon;
            this.rootFolder = rootFolder;
        }

        @Override
        public void addPropertyChangeListener(PropertyChangeListener listener) {
            listeners.add(PropertyChangeListener.class, listener);
        }

        @Override
        public boolean contains(FileObject file) {
            // The root counts as contained, as does anything below it. Calling getRootFolder here
            // may create the sets folder.
            return file.equals(getRootFolder()) || FileUtil.isParentOf(getRootFolder(), file);
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public Icon getIcon(boolean opened) {
            return icon;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public FileObject getRootFolder() {
            if (rootFolder == null) {
                // The sets folder was absent when the project was opened; it is made on first use.
                rootFolder = getFolderWithName(SETS_FOLDER, true);
            }
            return rootFolder;
        }

        @Override
        public void removePropertyChangeListener(PropertyChangeListener listener) {
            listeners.remove(PropertyChangeListener.class, listener);
        }

    }

    private final class SetListProjectSources implements Sources {
        private EventListenerList listeners = new EventListenerList();
        private SourceGroup setListSourceGroup;

        public SetListProjectSources() {
            Icon setListIcon = ImageUtilities.loadImageIcon("org/valnefen/setlistproject/icons/setlist10.png", false);
            // The sets folder is looked up here and not created. If it is absent at this point,
            // the group creates it when its root is first asked for.
            FileObject setsRootFolder = getFolderWithName(SETS_FOLDER, false);
            // One group instance is created here and returned for every matching request.
            setListSourceGroup = new SetListProjectSourceGroup(SET_LIST_SOURCE_GROUP, "Sets", setListIcon, setsRootFolder);
        }

        @Override
        public void addChangeListener(ChangeListener listener) {
            listeners.add(ChangeListener.class, listener);
        }

        @Override
        public SourceGroup[] getSourceGroups(String type) {
            // The "setlists" type and the generic type both get the same single group. Any other
            // type gets an empty array, never null.
            switch (type) {
                case SET_LIST_SOURCE_GROUP:
                case Sources.TYPE_GENERIC:
                    return new SourceGroup[] {setListSourceGroup};
                default:
                    return new SourceGroup[0];
            }
        }

        @Override
        public void removeChangeListener(ChangeListener listener) {
            listeners.remove(ChangeListener.class, listener);
        }

    }

}
