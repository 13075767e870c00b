/*
 * Keeps each set-list project's record of open editor files in step with the window system.
 * restored registers one listener on the window registry and passes every event to a single worker
 * thread, so events are handled one at a time and not on the thread that fired them. On "opened"
 * it finds components that are in the new set but not in the old one. On "tcClosed" it takes the
 * one component that closed. In both cases it keeps components whose DataObject has a
 * text/setlist+xml file, finds that file's owning project, and adds or removes the file's path in
 * the project's Properties under OPEN_FILES_KEY.
 */
package org.valnefen.setlistproject;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.netbeans.api.project.FileOwnerQuery;
import org.netbeans.api.project.Project;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.modules.ModuleInstall;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

public class Installer extends ModuleInstall {

    /**
     * Static, so every instance shares one worker, and its single thread runs queued events
     * strictly in arrival order.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Kept so that uninstalled can remove the same listener object that was added.
     */
    private PropertyChangeListener listener;

    @Override
    public void restored() {
        WindowManager.getDefault().getRegistry().addPropertyChangeListener(listener = evt -> executor.execute(() -> {
            switch (evt.getPropertyName()) {
                case "opened": {
                    HashSet<TopComponent> newHashSet = (HashSet)evt.getNewValue();
                    HashSet<TopComponent> oldHashSet = (HashSet)evt.getOldValue();

                    // Set difference: with old {A} and new {A, B}, only B goes on as newly opened.
                    newHashSet.stream()
                            .filter(t -> !oldHashSet.contains(t))
                            .filter(t -> {
                                boolean retVal = false;
                                DataObject dObj = t.getLookup().lookup(DataObject.class);
                                if (Objects.nonNull(dObj)) {
                                    // Only components whose DataObject holds at least one file of
                                    // this MIME type go on. The map step then takes the first such
                                    // file, and this check guarantees that it exists.
                                    retVal = dObj.files().stream().anyMatch(f -> f.getMIMEType().equals("text/setlist+xml"));
                                }
                                return retVal;
                            }).map(t -> t.getLookup().lookup(DataObject.class).files().stream().filter(f -> f.getMIMEType().equals("text/setlist+xml")).findFirst().get())
                            .filter(f -> Objects.nonNull(FileOwnerQuery.getOwner(f)))
                            .forEach(f -> projectFileOpened(FileOwnerQuery.getOwner(f), f));

                    break;
                }
                case "tcClosed": {
                    // Here the new value is the single component that closed. It is wrapped in a
                    // one-element stream so it runs through the same filters as the opened case.
                    TopComponent tc = (TopComponent)evt.getNewValue();
                    Stream.of(tc)
                            .filter(t -> {
                                boolean retVal = false;
                                DataObject dObj = t.getLookup().lookup(DataObject.class);
                                if (Objects.nonNull(dObj)) {
                                    retVal = dObj.files().stream().anyMatch(f -> f.getMIMEType().equals("text/setlist+xml"));
                                }
                                return retVal;
                            }).map(t -> t.getLookup().lookup(DataObject.class).files().stream().filter(f -> f.getMIMEType().equals("text/setlist+xml")).findFirst().get())
                            .filter(f -> Objects.nonNull(FileOwnerQuery.getOwner(f)))
                            .forEach(f -> projectFileClosed(FileOwnerQuery.getOwner(f), f));

                    break;
                }
            }
        }));
    }

    /**
     * A disabled module stops listening and lets its worker thread end.
     */
    @Override
    public void uninstalled() {
        WindowManager.getDefault().getRegistry().removePropertyChangeListener(listener);
        executor.shutdown();
    }

    /**
     * Reads the comma-joined list and appends the file's path relative to the project directory.
     * The list is written back only if the path was new, so opening the same file again changes
     * nothing. Example: "sets/a.set" plus sets/b.set becomes "sets/a.set,sets/b.set".
     */
    public void projectFileOpened(Project proj, FileObject fileObj) {
        Properties projProps = proj.getLookup().lookup(Properties.class);
        List<String> openedFiles = new ArrayList<>();
        if (projProps.containsKey(SetListProject.OPEN_FILES_KEY)) {
            // Splitting an empty value gives one empty entry, and the blank filter below drops it
            // before joining.
            openedFiles.addAll(Arrays.asList(projProps.getProperty(SetListProject.OPEN_FILES_KEY).split(",")));
        }
        String relPath = FileUtil.getRelativePath(proj.getProjectDirectory(), fileObj);
        if (!openedFiles.contains(relPath)) {
            openedFiles.add(relPath);
            // Writing through put on the project's Properties is what marks the project modified
            // for a later save.
            projProps.put(SetListProject.OPEN_FILES_KEY, openedFiles.stream().filter(f -> !f.matches("^\\s*$")).collect(Collectors.joining(",")));
        }
    }

    /**
     * Works like projectFileOpened in reverse. If the path is listed, its first occurrence is
     * removed and the rest is written back. If the file is not listed, or the key is missing, the
     * properties are not touched. Closing the last listed file stores an empty string and keeps
     * the key.
     */
    public void projectFileClosed(Project proj, FileObject fileObj) {
        Properties projProps = proj.getLookup().lookup(Properties.class);
        if (projProps.containsKey(SetListProject.OPEN_FILES_KEY)) {
            List<String> openedFiles = new ArrayList<>(Arrays.asList(projProps.getProperty(SetListProject.OPEN_FILES_KEY).split(",")));
            String relPath = FileUtil.getRelativePath(proj.getProjectDirectory(), fileObj);
            if (openedFiles.contains(relPath)) {
                openedFiles.remove(relPath);
                projProps.put(SetListProject.OPEN_FILES_KEY, openedFiles.stream().filter(f -> !f.matches("^\\s*$")).collect(Collectors.joining(",")));
            }
        }
    }

}
