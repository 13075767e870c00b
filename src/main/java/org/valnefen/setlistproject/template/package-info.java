/**
 * The "Set List" file template, and the text/setlist+xml type of .set files.
 */
@MIMEResolver.ExtensionRegistration(displayName = "#SetList_displayName", mimeType = "text/setlist+xml", extension = "set", position = 1000)
@TemplateRegistration(folder = "Other", content = "SetList.set.template", displayName = "#SetList_displayName")
package org.valnefen.setlistproject.template;

import org.netbeans.api.templates.TemplateRegistration;
import org.openide.filesystems.MIMEResolver;
