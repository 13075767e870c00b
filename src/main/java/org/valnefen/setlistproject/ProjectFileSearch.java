/*
 * Quick-search provider that lists .set files in every open project whose name contains the typed
 * text, with * and ? as wildcards. It turns the text into a case-insensitive regex and walks each
 * project directory recursively. For each match it adds one result, which opens the file through
 * its OpenCookie when chosen.
 */
package org.valnefen.setlistproject;

import java.util.Collections;
import java.util.regex.Pattern;

import org.netbeans.api.project.Project;
import org.netbeans.api.project.ui.OpenProjects;
import org.netbeans.spi.quicksearch.SearchProvider;
import org.netbeans.spi.quicksearch.SearchRequest;
import org.netbeans.spi.quicksearch.SearchResponse;
import org.openide.cookies.OpenCookie;
import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObject;

public class ProjectFileSearch implements SearchProvider {

    @Override
    public void evaluate(SearchRequest request, SearchResponse response) {
        // The replacement order below matters. Regex metacharacters other than * and ? are escaped
        // first, so the dots added for * and ? stay wildcards. For example, "a*.set" becomes
        // "a.*\.set" and "(live" becomes "\(live".
        OpenProjects openProj=OpenProjects.getDefault();

        // partially glob-ified pattern
        // "." -> "\." (likewise the other metacharacters) and "*" -> ".*" and "?" -> "."
        String pattern = request.getText().
                replaceAll("[\\\\.\\[\\]{}()+^$|]", "\\\\$0").
                replace("*", ".*").
                replace("?", ".");

        for (Project proj : openProj.getOpenProjects()) {
            // getData(true) enumerates data files in all subfolders, not only the top level.
            for (FileObject file : Collections.list(proj.getProjectDirectory().getData(true))) {
                if (file.isData()) {
                    // The extension test ignores case, so "Show.SET" counts.
                    if (file.getNameExt().toLowerCase().endsWith(".set")) {
                        // implement *Contains* semantics
                        if (Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).
                                matcher(file.getNameExt()).find()) {
                            try {
                                DataObject dataObj = DataObject.find(file);
                                OpenCookie openCookie = dataObj.getLookup().lookup(OpenCookie.class);
                                // Files without an OpenCookie are left out of the results, since
                                // choosing them would have nothing to run.
                                if (openCookie != null) {
                                    // The display name is HTML so the file name shows in italics.
                                    String displayName = "<html><i>" + String.format("%1$s</i></html>", file.getNameExt());
                                    response.addResult(new OpenFileRunnable(openCookie), displayName);
                                }
                            } catch (Exception e) {
                                // A failure for one file is printed, and the search goes on with
                                // the remaining files.
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Holds the cookie found during the search, so the file is opened only when the user picks the
     * result.
     */
    private class OpenFileRunnable implements Runnable {

        private OpenCookie openCookie;

        public OpenFileRunnable(OpenCookie cookie) {
            openCookie = cookie;
        }

        @Override
        public void run() {
            openCookie.open();
        }
    }

}
