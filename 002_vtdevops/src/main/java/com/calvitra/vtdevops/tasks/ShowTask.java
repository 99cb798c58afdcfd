/*
 * Runs "terraform show" against the infrastructure folder held by the shared extension. It prints
 * the captured output to the log and to stdout, then passes the project to Helper.outputInfo.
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

public class ShowTask extends DefaultTask {
    private static final Logger LOGGER = LoggerFactory.getLogger(ShowTask.class);

    @TaskAction
    void action() throws IOException, InterruptedException {
        final DevOpsPluginExtension extension = (DevOpsPluginExtension) getProject().getExtensions().findByName("shared");

        final StringBuilder stringBuilder = new StringBuilder();
        // -chdir makes Terraform work in the infrastructure folder while the process itself gets a
        // null working directory. A false result fails the build and includes whatever output was
        // captured.
        if (!Helper.executeCommand(new String[]{"terraform", "-chdir=" + extension.getInfrastructuresFolderName(),
                "show"}, null, null, stringBuilder)) {
            throw new GradleException("Terraform cannot get deployment outputs: " + stringBuilder);
        }
        LOGGER.info("{}", stringBuilder);
        System.out.println(String.format("%s", stringBuilder));
        Helper.outputInfo(getProject());
    }

    public String getDescription() {
        return "Display status on provisioning environment from terraform";
    }

    public String getGroup() {
        return "CalviTra";
    }
}
