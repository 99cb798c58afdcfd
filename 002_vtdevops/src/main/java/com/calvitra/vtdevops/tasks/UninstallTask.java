/*
 * Uninstalls only when install.out exists in the state folder. It runs execute.sh with
 * uninstall.sh in the infrastructure folder, saves the output as uninstall.out, and then deletes
 * install.out. After that, a repeated run only logs that the environment is already uninstalled.
 */
package com.calvitra.vtdevops.tasks;

import com.calvitra.vtdevops.plugin.DevOpsPluginExtension;
import com.calvitra.vtdevops.util.Helper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.gradle.api.DefaultTask;
import org.gradle.api.GradleException;
import org.gradle.api.tasks.TaskAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UninstallTask extends DefaultTask {
    private static final Logger LOGGER = LoggerFactory.getLogger(UninstallTask.class);

    @TaskAction
    void action() throws IOException, InterruptedException {
        final DevOpsPluginExtension extension = (DevOpsPluginExtension) getProject().getExtensions().findByName("shared");

        final Path installOutFile = Paths.get(Helper.getStateFolderName(Helper.getProjectFolder(getProject())) + "/install.out");
        // The presence of install.out is the only condition checked: a missing path or a directory
        // of that name skips the script.
        if (Files.isRegularFile(installOutFile)) {
            LOGGER.info("Uninstalling");
            System.out.println("Uninstalling");

            StringBuilder stringBuilder = new StringBuilder();
            // Failure throws before install.out is deleted, so the marker stays and a later run
            // attempts the uninstall again.
            if (!Helper.executeCommand(new String[] {"bash", "execute.sh", "uninstall.sh", "prefix=bash"}, null,
                    extension.getInfrastructuresFolderName(), stringBuilder)) {
                throw new GradleException("Uninstall failed: " + stringBuilder);
            }
            Helper.writeString(Helper.getStateFolderName(Helper.getProjectFolder(getProject())) + "/uninstall.out",
                    stringBuilder.toString());
            // The marker is deleted only after uninstall.out has been written, so the output
            // survives even if the delete throws.
            Files.delete(installOutFile);
            LOGGER.info("{}", stringBuilder);
            System.out.println(stringBuilder);
        } else {
            // Logged at info level only, so at Gradle's default log level nothing is shown when
            // there is nothing to uninstall.
            LOGGER.info("Already uninstalled");
        }
    }

    public String getDescription() {
        return "Check environment is running and execute uninstall.sh script";
    }

    public String getGroup() {
        return "CalviTra";
    }
}
