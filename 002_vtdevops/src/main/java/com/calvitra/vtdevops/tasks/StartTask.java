/*
 * Runs execute.sh with start.sh inside the infrastructure folder and, on success, saves the
 * captured output as start.out in the state folder. StopTask checks for that file: while it
 * exists, the environment counts as started.
 */
package com.calvitra.vtdevops.tasks;

import com.calvitra.vtdevops.plugin.DevOpsPluginExtension;
import com.calvitra.vtdevops.util.Helper;

import java.io.IOException;

import org.gradle.api.DefaultTask;
import org.gradle.api.GradleException;
import org.gradle.api.tasks.TaskAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StartTask extends DefaultTask {
    private static final Logger LOGGER = LoggerFactory.getLogger(StartTask.class);

    @TaskAction
    void action() throws IOException, InterruptedException {
        final DevOpsPluginExtension extension = (DevOpsPluginExtension) getProject().getExtensions().findByName("shared");

        LOGGER.info("Starting");
        System.out.println("Starting");

        StringBuilder stringBuilder = new StringBuilder();
        // Here the infrastructure folder is passed as the working directory, so the relative path
        // execute.sh is resolved inside it. On failure the exception is thrown before start.out is
        // written.
        if (!Helper.executeCommand(new String[] {"bash", "execute.sh", "start.sh", "prefix=bash"}, null,
                extension.getInfrastructuresFolderName(), stringBuilder)) {
            throw new GradleException("Start failed: " + stringBuilder);
        }
        // The state folder path is derived again from the project folder rather than taken from
        // the extension.
        Helper.writeString(Helper.getStateFolderName(Helper.getProjectFolder(getProject())) + "/start.out",
                stringBuilder.toString());
        LOGGER.info("{}", stringBuilder);
        System.out.println(stringBuilder);
    }

    public String getDescription() {
        return "Start environment and execute start.sh";
    }

    public String getGroup() {
        return "CalviTra";
    }
}
