/*
 * Tests run the set-list project module through the platform's own services rather than by calling
 * its classes directly. Each test lays out a project folder in a freshly cleared work directory
 * with the folder helper and resolves it through ProjectManager. The test then checks what the
 * platform reports back: recognition, logical view, template output, remembered open files, Quick
 * Search results and project operations. The openedFileNames and quickSearch helpers read shared
 * global state, the window registry and the Quick Search results model, so their answers depend on
 * earlier steps in the same test.
 */
package org.valnefen.setlistproject;

import java.awt.EventQueue;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.Action;

import org.netbeans.api.project.FileOwnerQuery;
import org.netbeans.api.project.Project;
import org.netbeans.api.project.ProjectManager;
import org.netbeans.api.project.ProjectUtils;
import org.netbeans.api.project.SourceGroup;
import org.netbeans.api.project.Sources;
import org.netbeans.api.project.ui.OpenProjects;
import org.netbeans.junit.NbTestCase;
import org.netbeans.modules.quicksearch.CategoryResult;
import org.netbeans.modules.quicksearch.CommandEvaluator;
import org.netbeans.modules.quicksearch.ResultsModel;
import org.netbeans.spi.project.ActionProvider;
import org.netbeans.spi.project.support.ProjectOperations;
import org.netbeans.spi.project.ui.LogicalViewProvider;
import org.openide.cookies.OpenCookie;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataFolder;
import org.openide.loaders.DataObject;
import org.openide.nodes.Node;
import org.openide.windows.TopComponent;

/**
 * The jobs of the module, run through the platform's own entry points: ProjectManager finds the
 * registered factory, layers supply the node factory, template, MIME type and quick-search category.
 */
public class SetListProjectTest extends NbTestCase {

    public SetListProjectTest(String name) {
        super(name);
    }

    @Override
    protected void setUp() throws Exception {
        // Clearing first matters because folder calls createFolder for the marker and sets
        // folders, which would meet folders left by an earlier test under the same name such as
        // Gig.
        clearWorkDir();
    }

    /**
     * Builds the layout the project factory accepts, a PROJECT_FILE subfolder plus a SETS_FOLDER
     * holding one empty file per given name, and returns the project root.
     */
    private FileObject folder(String name, String... sets) throws Exception {
        FileObject dir = FileUtil.createFolder(FileUtil.toFileObject(getWorkDir()), name);
        dir.createFolder(SetListProject.PROJECT_FILE);
        FileObject setsDir = dir.createFolder(SetListProject.SETS_FOLDER);
        for (String set : sets) {
            setsDir.createData(set);
        }
        return dir;
    }

    private Project project(String name, String... sets) throws Exception {
        // Returns null when no registered factory accepts the folder, which the negative checks
        // below rely on.
        return ProjectManager.getDefault().findProject(folder(name, sets));
    }

    public void testOpenProjectOnlyForSetListProjectFolder() throws Exception {
        Project p = project("Gig");
        assertTrue(p instanceof SetListProject);
        assertEquals("Gig", ProjectUtils.getInformation(p).getDisplayName());
        assertNotNull(ProjectUtils.getInformation(p).getIcon());

        FileObject work = FileUtil.toFileObject(getWorkDir());
        // Two rejected layouts: a folder with no marker, and a marker that is a plain file instead
        // of a folder.
        assertNull(ProjectManager.getDefault().findProject(work.createFolder("Plain")));
        FileObject withFile = work.createFolder("WithFile");
        withFile.createData(SetListProject.PROJECT_FILE);
        assertNull(ProjectManager.getDefault().findProject(withFile));
    }

    public void testLogicalViewShowsProjectAndSetsNode() throws Exception {
        Project p = project("Gig", "a.set", "b.set");
        Node root = p.getLookup().lookup(LogicalViewProvider.class).createLogicalView();
        assertEquals("Gig", root.getDisplayName());
        assertNotNull(root.getIcon(java.beans.BeanInfo.ICON_COLOR_16x16));
        assertEquals(5, root.getActions(false).length);

        Node[] children = root.getChildren().getNodes(true);
        assertEquals(1, children.length);
        Node sets = children[0];
        assertEquals("Sets", sets.getDisplayName());
        // The Sets node must refuse all four clipboard and edit operations, and its action list is
        // then checked by label as a second guard.
        assertFalse(sets.canCopy() || sets.canCut() || sets.canDestroy() || sets.canRename());
        assertEquals(Arrays.asList("a.set", "b.set"),
                Stream.of(sets.getChildren().getNodes(true)).map(Node::getDisplayName).sorted().collect(Collectors.toList()));
        for (Action action : sets.getActions(false)) {
            // Null entries are menu separators, so they are skipped before reading the name.
            assertFalse(action != null && Arrays.asList("Cop&y", "Cu&t", "&Delete", "Rename...").contains(action.getValue(Action.NAME)));
        }
    }

    public void testNewSetListFileGoesToSetsFolder() throws Exception {
        Project p = project("Gig");
        // This path comes from the template registration in the package-info annotations, folder
        // Other plus the template name.
        FileObject template = FileUtil.getConfigFile("Templates/Other/SetList.set");
        assertEquals(Boolean.TRUE, template.getAttribute("template"));
        assertEquals("Set List", template.getAttribute("displayName"));

        SourceGroup[] groups = ProjectUtils.getSources(p).getSourceGroups(Sources.TYPE_GENERIC);
        // The first generic source group is the sets folder, so creating from the template there
        // gives sets/first.set, the extension coming from the template.
        assertEquals(p.getProjectDirectory().getFileObject("sets"), groups[0].getRootFolder());
        DataObject created = DataObject.find(template).createFromTemplate(DataFolder.findFolder(groups[0].getRootFolder()), "first");
        FileObject file = created.getPrimaryFile();
        assertEquals("sets/first.set", FileUtil.getRelativePath(p.getProjectDirectory(), file));
        // The MIME type is resolved from the .set extension registration.
        assertEquals("text/setlist+xml", file.getMIMEType());
        assertTrue(file.asText().contains("<setlist>"));
        assertNotNull(created.getLookup().lookup(OpenCookie.class));
    }

    public void testOpenFilesAreRecordedSavedAndReopened() throws Exception {
        Project p = project("Gig", "a.set", "b.set");
        FileObject a = p.getProjectDirectory().getFileObject("sets/a.set");
        FileObject b = p.getProjectDirectory().getFileObject("sets/b.set");
        Installer installer = new Installer();
        installer.projectFileOpened(FileOwnerQuery.getOwner(a), a);
        installer.projectFileOpened(FileOwnerQuery.getOwner(b), b);
        // Opening a a second time must not add a duplicate, so the property stays a two-entry
        // comma-joined list.
        installer.projectFileOpened(FileOwnerQuery.getOwner(a), a);
        assertEquals("sets/a.set,sets/b.set", p.getLookup().lookup(Properties.class).getProperty("OpenFiles"));
        installer.projectFileClosed(FileOwnerQuery.getOwner(a), a);
        // Closing a file changes the stored list, which must mark the project modified so
        // saveProject writes project.properties.
        assertTrue(ProjectManager.getDefault().isModified(p));
        ProjectManager.getDefault().saveProject(p);
        Properties saved = new Properties();
        try (java.io.InputStream in = p.getProjectDirectory().getFileObject("setlistproj/project.properties").getInputStream()) {
            saved.load(in);
        }
        assertEquals("sets/b.set", saved.getProperty("OpenFiles"));
        installer.projectFileClosed(FileOwnerQuery.getOwner(b), b);
        // After the last file closes, the property is kept as an empty string rather than removed.
        assertEquals("", p.getLookup().lookup(Properties.class).getProperty("OpenFiles"));

        FileObject dir = folder("Later", "a.set", "b.set");
        try (java.io.OutputStream out = FileUtil.createData(dir, "setlistproj/project.properties").getOutputStream()) {
            out.write("OpenFiles=sets/gone.set,sets/a.set,sets/b.set\n".getBytes("UTF-8"));
        }
        // Asking for the lookup is what starts the reopening of recorded files; the empty
        // invokeAndWait then waits until the work queued on the event thread has run.
        ProjectManager.getDefault().findProject(dir).getLookup();
        EventQueue.invokeAndWait(() -> { });
        // gone.set has no file, so only the two existing entries are expected to open.
        assertEquals(Arrays.asList("a.set", "b.set"), openedFileNames());
    }

    public void testQuickSearchListsAndOpensMatchingSetFiles() throws Exception {
        Project p = project("Gig", "Rock Night.set", "rock2.set", "jazz.set", "Jam (live).set");
        p.getProjectDirectory().createData("notes-rock.txt");
        // The project has to be open for its set files to show up in Quick Search.
        OpenProjects.getDefault().open(new Project[] {p}, false);
        // Matching ignores case, and notes-rock.txt is left out because it sits outside the sets
        // folder. Keys are listed in case-insensitive order, so "Rock Night.set" sorts before
        // "rock2.set" because a space sorts before the digit 2.
        assertEquals("[Rock Night.set, rock2.set]", quickSearch("rock").keySet().toString());
        assertEquals("[rock2.set]", quickSearch("r*2").keySet().toString());
        assertEquals("[jazz.set]", quickSearch("JAZZ.set").keySet().toString());
        assertEquals("[]", quickSearch("blues").keySet().toString());
        // No listed name contains "rock.s", so the result is empty.
        assertEquals("[]", quickSearch("rock.s").keySet().toString());
        // The parenthesis is matched literally, so it is not treated as a pattern character.
        assertEquals("[Jam (live).set]", quickSearch("(live").keySet().toString());

        // The item's action opens the file and is run on the event thread, as the window system
        // expects.
        EventQueue.invokeAndWait(quickSearch("?azz").get("jazz.set"));
        assertTrue(openedFileNames().contains("jazz.set"));
    }

    /**
     * Assumes every opened window carries a DataObject in its lookup.
     */
    private static List<String> openedFileNames() {
        return TopComponent.getRegistry().getOpened().stream()
                .map(tc -> tc.getLookup().lookup(DataObject.class).getPrimaryFile().getNameExt()).sorted().collect(Collectors.toList());
    }

    /** Runs the Quick Search box's evaluation and returns this module's results by file name. */
    private Map<String, Runnable> quickSearch(String text) throws Exception {
        ResultsModel model = ResultsModel.getInstance();
        // The evaluation task runs synchronously here, so the shared results model is filled
        // before it is read.
        CommandEvaluator.evaluate(text, model).run();
        Map<String, Runnable> results = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (CategoryResult category : model.getContent()) {
            // Only the category named SetLists belongs to this module; the model also holds other
            // providers' results.
            if (category.getCategory().getName().equals("SetLists")) {
                // Display names may contain HTML highlighting, so tags are stripped to leave plain
                // file names as keys.
                category.getItems().forEach(item -> results.put(item.getDisplayName().replaceAll("<[^>]*>", ""), item.getAction()));
            }
        }
        return results;
    }

    public void testCopyRenameDeleteActions() throws Exception {
        Project p = project("Gig", "a.set");
        ActionProvider actions = p.getLookup().lookup(ActionProvider.class);
        for (String command : actions.getSupportedActions()) {
            // Every advertised command must be enabled for the project's own lookup.
            assertTrue(actions.isActionEnabled(command, p.getLookup()));
        }
        assertEquals(Arrays.asList(ActionProvider.COMMAND_DELETE, ActionProvider.COMMAND_COPY, ActionProvider.COMMAND_RENAME),
                Arrays.asList(actions.getSupportedActions()));
        // An unsupported command is rejected with IllegalArgumentException rather than reported as
        // disabled.
        try {
            actions.isActionEnabled(ActionProvider.COMMAND_BUILD, p.getLookup());
            fail("unsupported command accepted");
        } catch (IllegalArgumentException expected) {
        }
        assertTrue(ProjectOperations.isCopyOperationSupported(p));
        assertTrue(ProjectOperations.isMoveOperationSupported(p));
        assertTrue(ProjectOperations.isDeleteOperationSupported(p));
        FileObject dir = p.getProjectDirectory();
        // Data files are only the sets folder, and metadata is only the setlistproj folder, so
        // copy, move and delete handle exactly these two.
        assertEquals(Collections.singleton(dir.getFileObject("sets")), new HashSet<>(ProjectOperations.getDataFiles(p)));
        assertEquals(Collections.singleton(dir.getFileObject("setlistproj")), new HashSet<>(ProjectOperations.getMetadataFiles(p)));
    }
}
