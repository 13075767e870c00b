/*
 * Lets the IDE recognize, open and save set-list projects. A directory counts as a project when it
 * has a setlistproj subfolder, and loadProject then builds a SetListProject with the IDE's
 * ProjectState, which NotifyProperties uses to mark changes. saveProject writes the project's
 * lookup Properties to setlistproj/project.properties, creating the sets folder and the properties
 * file when they are missing.
 */
package org.valnefen.setlistproject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.netbeans.api.project.Project;
import org.netbeans.spi.project.ProjectFactory;
import org.netbeans.spi.project.ProjectState;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.util.lookup.ServiceProvider;

@ServiceProvider(service = ProjectFactory.class)
public class SetListProjectFactory implements ProjectFactory {

    @Override
    public boolean isProject(FileObject fo) {
        FileObject maestroprojdir = fo.getFileObject(SetListProject.PROJECT_FILE);
        // A plain file named setlistproj does not count; it must be a folder.
        return maestroprojdir != null && maestroprojdir.isFolder();
    }

    @Override
    public Project loadProject(FileObject fo, ProjectState ps) throws IOException {
        // Returns null for directories that are not projects.
        return isProject(fo) ? new SetListProject(fo, ps) : null;
    }

    @Override
    public void saveProject(Project project) throws IOException, ClassCastException {
        // The casts below throw ClassCastException for any project that is not a SetListProject.
        FileObject projectRoot = project.getProjectDirectory();
        // Saving fails if the metadata folder is gone, instead of recreating it.
        if (projectRoot.getFileObject(SetListProject.PROJECT_FILE) == null) {
            throw new IOException("Project dir " + projectRoot.getPath() + " deleted, cannot save project");
        }
        ((SetListProject) project).getFolderWithName(SetListProject.PROJECT_FILE, true);
        ((SetListProject) project).getFolderWithName(SetListProject.SETS_FOLDER, true);
        String propsPath = SetListProject.PROJECT_FILE + "/" + SetListProject.PROJECT_PROPFILE;
        FileObject propertiesFile = projectRoot.getFileObject(propsPath);
        // On the first save of a new project, the properties file is created here.
        if (propertiesFile == null) {
            // props file doesn't exist yet, create a new one
            propertiesFile = FileUtil.createData(projectRoot, propsPath);
        }
        // take the properties from the project
        Properties properties = project.getLookup().lookup(Properties.class);
        // Writes through a java.io.File, replacing the whole file, and store puts the given
        // comment in as a header line.
        File f = FileUtil.toFile(propertiesFile);
        try (FileOutputStream out = new FileOutputStream(f)) {
            properties.store(out, "Set List Project Properties");
        }
    }
}
