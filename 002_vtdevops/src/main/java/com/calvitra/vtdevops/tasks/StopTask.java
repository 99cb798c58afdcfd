/*
 * Stops the environment only when start.out exists in the state folder. It runs execute.sh with
 * stop.sh in the infrastructure folder, saves the output as stop.out, and deletes start.out, so a
 * repeated run just logs that the environment is already stopped.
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

public class StopTask extends DefaultTask {
    private static final Logger LOGGER = LoggerFactory.getLogger(StopTask.class);

    @TaskAction
    void action() throws IOException, InterruptedException {
        final DevOpsPluginExtension extension = (DevOpsPluginExtension) getProject().getExtensions().findByName("shared");

        final Path startOutFile = Paths.get(Helper.getStateFolderName(Helper.getProjectFolder(getProject())) + "/start.out");
        // isRegularFile is false for both a missing path and a directory, and either case skips
        // the stop script.
        if (Files.isRegularFile(startOutFile)) {
            LOGGER.info("Stopping");
            System.out.println("Stopping");

            StringBuilder stringBuilder = new StringBuilder();
            // A failing script throws before start.out is deleted, so the environment still counts
            // as started and the next run tries to stop it again.
            if (!Helper.executeCommand(new String[] {"bash", "execute.sh", "stop.sh", "prefix=bash"}, null,
                    extension.getInfrastructuresFolderName(), stringBuilder)) {
                throw new GradleException("Stop failed: " + stringBuilder);
            }
            Helper.writeString(Helper.getStateFolderName(Helper.getProjectFolder(getProject())) + "/stop.out",
                    stringBuilder.toString());
            Files.delete(startOutFile);
            LOGGER.info("{}", stringBuilder);
            System.out.println(stringBuilder);
        } else {
            // Logged at info level only, so at Gradle's default log level nothing is shown for
            // this case.
            LOGGER.info("Already stopped");
        }
    }

    public String getDescription() {
        return "Stop environment and execute stop.sh";
    }

    public String getGroup() {
        return "CalviTra";
    }
}
