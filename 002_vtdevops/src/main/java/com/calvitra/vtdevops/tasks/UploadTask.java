/*
 * Copies a file to a remote instance by running the infrastructure's upload.sh with the -Psrc and
 * -Pdest values as its two arguments. Both properties are required, and the script is tried at two
 * locations before the build fails.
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

public class UploadTask extends DefaultTask {
    private static final Logger LOGGER = LoggerFactory.getLogger(UploadTask.class);

    /**
     * Printed both to the info log and to stdout, so the hint stays visible at Gradle's default
     * log level.
     */
    protected void usage() {
        LOGGER.info("Usage ./gradlew vtUpload -Psrc=<PATH> -Pdest=<PATH>");

        System.out.println("Usage ./gradlew vtUpload -Psrc=<PATH> -Pdest=<PATH>");
    }

    @TaskAction
    void action() throws IOException, InterruptedException {
        final DevOpsPluginExtension extension = (DevOpsPluginExtension) getProject().getExtensions().findByName("shared");

        // Both checks run before anything is executed, so a missing src or dest fails without
        // starting any script.
        if (!getProject().hasProperty("src")) {
            usage();
            throw new GradleException("No src path supplied.");
        }
        if (!getProject().hasProperty("dest")) {
            usage();
            throw new GradleException("No dest path supplied.");
        }
        final String src = getProject().findProperty("src").toString();
        final String dest = getProject().findProperty("dest").toString();

        LOGGER.info("Uploading '{}' to '{}'...", src, dest);
        System.out.println(String.format("Uploading '%s' to '%s'...", src, dest));

        final StringBuilder stringBuilder = new StringBuilder();
        // The first attempt uses a path relative to the process working directory, for example
        // infrastructure/dev/upload.sh, and passes a null working directory.
        if (!Helper.executeCommand(new String[] {"bash", "infrastructure" + "/" +
                        extension.getInfrastructureName() + "/" + "upload.sh", src, dest}, null,
                null, stringBuilder)) {
            // The fallback uses the full infrastructure folder path from the extension. The same
            // builder is reused for both attempts, so the failure message reflects both of them.
            if (!Helper.executeCommand(new String[]{"bash", extension.getInfrastructuresFolderName() + "/" +
                    "upload.sh", src, dest}, null, null, stringBuilder)) {
                throw new GradleException("Upload failed: " + stringBuilder);
            }
        }
        LOGGER.info("{}", stringBuilder);
        System.out.println(stringBuilder);
    }

    public String getDescription() {
        return "Upload a file to remote instance in provisioning environment";
    }

    public String getGroup() {
        return "CalviTra";
    }
}
